/*
 * Defines the persisted bid that links one Item and one Bidder with a time and an amount, plus the
 * queries that look bids up. Two bids are equal when both have the same id or, failing that, when
 * bidder, item, time and value all match. Bids are ordered by value alone, and ListJpaBid.getMaxId
 * uses that order to find the highest bid. isValid, getInvalidDetails and merge back the JpaEntity
 * checks and merges used by the list wrappers.
 */
package com.fennetor.db.entity;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
@NamedQueries(
{
    // findByBid locates a bid without its id, by bidder name, the item's ebayitemid and the exact
    // value, bound as :bidder, :ebayid and :value.
    @NamedQuery(name = "Bid.findAll", query = "SELECT b FROM Bid b")
    ,
    @NamedQuery(name = "Bid.findByBid", query = "SELECT b FROM Bid b INNER JOIN b.bidder bd INNER JOIN b.item item WHERE bd.name = :bidder AND item.ebayitemid = :ebayid AND b.value = :value")
    ,
    @NamedQuery(name = "Bid.findById", query = "SELECT b FROM Bid b WHERE b.id = :id")
    ,
    @NamedQuery(name = "Bid.findByTime", query = "SELECT b FROM Bid b WHERE b.time = :time")
    ,
    @NamedQuery(name = "Bid.findByValue", query = "SELECT b FROM Bid b WHERE b.value = :value")
})
public class Bid extends JpaEntity implements Comparable<Bid>
{

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private Integer id;
    @Basic(optional = false)
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;
    @Basic(optional = false)
    @Column(nullable = false)
    private Double value;
    // The item join uses the item's ebayitemid column, not its id. Under CascadeType.ALL, every
    // persist, merge or remove of a bid is also applied to its item and bidder.
    @JoinColumn(name = "itemid", referencedColumnName = "ebayitemid", nullable = false)
    @ManyToOne(optional = false, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private Item item;
    @JoinColumn(name = "bidderid", referencedColumnName = "id", nullable = false)
    @ManyToOne(optional = false, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private Bidder bidder;

    public Bid()
    {
    }

    public Bid(Integer id)
    {
        this.id = id;
    }

    public Bid(Integer id, Date time, double value)
    {
        this.id = id;
        this.time = time;
        this.value = value;
    }

    public Bid(String bidder)
    {
        this.bidder = new Bidder(bidder);
    }

    // For score null or "new" (any case), the rating is left unset. A numeric score such as "42"
    // sets rating 42. Text such as "abc" prints the stack trace and also leaves the rating unset.
    public Bid(String bidder, String score)
    {
        this.bidder = new Bidder(bidder);

        //A missing score is treated as a new bidder.
        if (score == null)
        {
            score = "new";
        }

        //Only set the rating for a numeric score.
        if (!score.equalsIgnoreCase("new"))
        {
            try
            {
                this.bidder.setRating(Integer.parseInt(score));
            } 
            catch (NumberFormatException ex)
            {
                ex.printStackTrace();
            }
        }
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

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    public Double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public Item getItem()
    {
        return item;
    }

    public void setItem(Item item)
    {
        this.item = item;
    }

    public Bidder getBidder()
    {
        return bidder;
    }

    public void setBidder(Bidder bidderid)
    {
        this.bidder = bidderid;
    }

    @Override
    public int hashCode()
    {
        // Hashes the value only: equal bids, whether by id or by their fields, share it.
        int hash = 0;
        hash += (value != null ? value.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Bid))
        {
            return false;
        }
        Bid other = (Bid) object;
        // The id test comes first, so bids with different non-null ids can still be equal if all
        // four fields match. The field test calls equals on this bid's bidder, item and time, so
        // those must be set whenever the ids don't both match. Value uses Objects.equals, so two
        // null values count as equal.
        if ((this.id != null) && (other.id != null) && (this.id.equals(other.id)))
        {
            return true;
        } else if ((this.bidder.equals(other.bidder)) && (this.item.equals(other.item)) && (this.time.equals(other.time)) && Objects.equals(this.value, other.value))
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return String.format("bidder: %s, date: %s, value: %s", bidder == null ? null : bidder.getName(), time, value);
    }

    @Override
    public boolean isValid()
    {
        // A bidder that is present but not valid itself also makes the bid invalid.
        return (item != null) && (bidder != null) && bidder.isValid() && (time != null) && (value != null);
    }

    @Override
    @XmlTransient
    public String getInvalidDetails()
    {
        // Only null fields are reported, each as a line such as "Item: null". A bidder that is
        // present but invalid adds nothing, so the text can be empty while isValid is false.
        StringBuilder sb = new StringBuilder();
        if (item == null)
        {
            sb.append("Item: ");
            sb.append(item);
            sb.append("\n");
        }
        if (bidder == null)
        {
            sb.append("Bidder: ");
            sb.append(bidder);
            sb.append("\n");
        }
        if (time == null)
        {
            sb.append("Time: ");
            sb.append(time);
            sb.append("\n");
        }
        if (value == null)
        {
            sb.append("Value: ");
            sb.append(value);
            sb.append("\n");
        }
        return sb.toString();
    }

    // Only fills gaps. The id is copied just when this bid has none, and the bidder is taken just
    // when this one is invalid and the other's is valid. Time, value and item stay unchanged, and
    // this bid is returned.
    public Bid merge(Bid entity)
    {
        if (entity == null)
        {
            return this;
        }
        if ((this.id == null) && (entity.id != null))
        {
            this.id = entity.id;
        }
        if (!JpaEntity.isValid(bidder) && JpaEntity.isValid(entity.bidder))
        {
            setBidder(entity.getBidder());
        }
        return this;
    }

    @Override
    public void setLastUpdated(Date date)
    {
        //Not applicable to a bid.
    }

    @Override
    public int compareTo(Bid o)
    {
        // Compares value only, so bids with equal amounts compare as 0 whatever their bidder or
        // time. A null argument ranks below this bid. For example, this bid's 5.0 against the
        // argument's 7.0 gives -1. With ties, getMaxId keeps the first bid it saw.
        int ret = 0;
        if (o == null)
        {
            ret = 1;
        } 
        else if (Objects.equals(o.getValue(), this.getValue()))
        {
            ret = 0;
        } 
        else if (o.getValue() > this.getValue())
        {
            ret = -1;
        } else
        {
            ret = 1;
        }
        return ret;
    }

}
