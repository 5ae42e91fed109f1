/*
 * JPA entity that stores an image's bytes and source url, linked many-to-one to an Item through
 * the item's eBay id column. The itemid field and the item join use the same column, so the
 * constructor that takes an Item copies its eBay id into itemid to keep the two in step. Equality
 * and hashing rest on the url, not on the generated id, so two unsaved images with the same url
 * compare equal. merge fills this image's null fields from another image, and isValid with
 * getInvalidDetails let callers check the required values before persisting.
 */
package com.fennetor.db.entity;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
@NamedQueries({
    // Image.findByItemId binds its :id parameter against the itemid field, which holds the item's
    // eBay id rather than the item's primary key.
    @NamedQuery(name = "Image.findAll", query = "SELECT i FROM Image i"),
    @NamedQuery(name = "Image.findById", query = "SELECT i FROM Image i WHERE i.id = :id"),
    @NamedQuery(name = "Image.findByItemId", query = "SELECT i FROM Image i WHERE i.itemid = :id"),
    @NamedQuery(name = "Image.findByUrl", query = "SELECT i FROM Image i WHERE i.url = :url") })
public class Image extends JpaEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;

    // Stored as a large object in a not-null column, so data must be set before the row is
    // written.
    @Basic(optional = false)
    @Lob
    @Column(nullable = false)
    private byte[] data;

    @Basic(optional = false)
    private String url;

    @Basic(optional = false)
    private Long itemid;
    // falls back to the eBay id of the linked item when no item id is set
    public Long getItemid() {
        // Example: itemid null and an item with eBay id 42 gives 42; itemid null and item null
        // gives null; a set itemid wins over the item.
        return itemid == null ? item == null ? null : item.getEbayitemid() : itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    // Maps to the same itemid column as the itemid field and references the item's ebayitemid
    // rather than its id; cascading MERGE means merging an image also merges its item.
    @JoinColumn(name = "itemid", referencedColumnName = "ebayitemid", nullable = false)
    @ManyToOne(cascade = CascadeType.MERGE)
    private Item item;

    // The item must not be null, because its eBay id is read to fill itemid; a null item raises a
    // NullPointerException.
    public Image(Item item, String url, byte[] data) {
        super();
        this.item = item;
        this.data = data;
        this.url = url;
        this.itemid = item.getEbayitemid();
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    // No-argument constructor, which JPA needs to build instances when loading rows.
    public Image()
    {
    }

    public Image(Integer id)
    {
        this.id = id;
    }

    public Image(Integer id, byte[] data)
    {
        this.id = id;
        this.data = data;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public void setId(Integer id)
    {
        this.id = id;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        // Hashes on url alone, as equals compares it.
        hash += (url != null ? url.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Image))
        {
            return false;
        }
        Image other = (Image) object;
        // Equal only when both urls are non-null and match; if either url is null the result is
        // false, whatever the ids.
        if (url != null && other.url != null && this.url.equals(other.url))
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints the itemid field directly, so the fallback to the item's eBay id in getItemid
        // does not show here.
        return String.format("NEW: %s, Id: %s, eBay Id: %s, url: %s", isNEW(), id, itemid, url);
    }

    @Override
    public boolean isValid() {
        // Requires item, data and the itemid field all to be set; the field is read rather than
        // getItemid, so a linked item alone does not satisfy the itemid check.
        boolean valid = true;
        if (item == null) {
            valid = false;
        } else if (data == null) {
            valid = false;
        } else if (itemid == null) {
            valid = false;
        }

        return valid;
    }

    @XmlTransient
    @Override
    public String getInvalidDetails() {
        // Reports item and data only when they are missing, one per line, and returns an empty
        // string when both are set.
        StringBuilder s = new StringBuilder();
        if (getItem() == null) {
            s.append("Item: ");
            s.append(getItem());        
            s.append("\n");
        }
        if (getData() == null) {
            s.append("Data: ");
            s.append(getData());        
            s.append("\n");
        }
        return s.toString();
    }

    public Image merge(Image entity) {
        // Copies only values this image lacks and never overwrites one it has; a null argument
        // returns this image unchanged. Example: this image has a url and data, the other has id 7
        // and an item, so the result keeps its own data and gains id 7 and the item.
        if (entity == null) {
            return this;
        }
        
        if (id == null && entity.id != null) {
            setId(entity.getId());
        }
        if (data == null && entity.data != null) {
            setData(entity.getData());
        }
        if (item == null && entity.item != null) {
            setItem(entity.getItem());
        }
        // Checks the field, so an id that comes only through the item copied above is stored too.
        if (itemid == null && entity.getItemid()!= null) {
            setItemid(entity.getItemid());
        }
        return this;
    }

    @Override
    public void setLastUpdated(Date lastUpdated) {
        //no lastUpdated on Image
    }

}
