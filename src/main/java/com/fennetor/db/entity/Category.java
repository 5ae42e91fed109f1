package com.fennetor.db.entity;

import com.fennetor.db.entity.controller.impl.CategoryJpaController;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(uniqueConstraints = @UniqueConstraint (columnNames = {"guid"}))
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "Category.findAll", query = "SELECT c FROM Category c")
        , @NamedQuery(name = "Category.findById", query = "SELECT c FROM Category c WHERE c.id = :id")
        , @NamedQuery(name = "Category.findByName", query = "SELECT c FROM Category c WHERE c.name = :name")
        , @NamedQuery(name = "Category.findByNameAndParent", query =
                "SELECT c FROM Category c WHERE trim(c.name) = trim(:name) and trim(c.parentguid) = trim(:hisparentguid)")
        , @NamedQuery(name = "Category.findByGuid", query = "SELECT c FROM Category c WHERE c.guid = :guid")})
public class Category extends JpaEntity {
    private static final Logger LOG= LoggerFactory.getLogger(Category.class);
    private static final long serialVersionUID = 1L;

    protected CategoryJpaController categoryJpaController=null;

    public void setCategoryJpaController(CategoryJpaController categoryJpaController) {
        this.categoryJpaController = categoryJpaController;
    }

    @Id
    @GeneratedValue()
    private Integer id;

    @Basic(optional = false)
    @Column(length = 255, nullable = false)
    private String name;

    @Basic(optional = false)
    @Column(nullable = false)
    private Integer guid;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentguid")
    private List<Category> categoryList;

    @JoinColumn(name = "parentguid", referencedColumnName = "guid", nullable = false)
    @ManyToOne(optional = false,cascade = CascadeType.ALL)
    private Category parentguid;

    // A new category starts as its own parent; a self-linked category is the root, and the walk in
    // getCategoryList stops there.
    public Category(CategoryJpaController categoryJpaController) {
        this.categoryJpaController = categoryJpaController;
        this.parentguid = this;
    }

    public Category(CategoryJpaController categoryJpaController, Integer id) {
        this.categoryJpaController = categoryJpaController;
        this.id = id;
        this.parentguid = this;
    }

    public Category(CategoryJpaController categoryJpaController, Integer id, String name, int guid) {
        this.categoryJpaController = categoryJpaController;
        this.id = id;
        this.name = Helper.getNormalisedString(name);
        this.guid = guid;
        this.parentguid = this;
    }

    //constructor to get an object tree from hierarchical list, where
    //the first item is the top level category and the last one this category
    //for example: home -> plumbing -> bath_&_shower
    public Category(CategoryJpaController categoryJpaController, Integer id, List<String> names) {
        this.categoryJpaController = categoryJpaController;
        this.id = id;
        //the last object in the list goes into the name
        this.name = Helper.getNormalisedString(names.get(names.size()-1));
        //all the list elements go into guid
        this.setGuid(Helper.getHash(names));
        //the the rest goes into parent
        Category parent = names.size() > 1 ? new Category(categoryJpaController, null, names.subList(0,names.size()-1)) : this;
        this.setParentguid(parent);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return Helper.getNormalisedString(name);
    }

    public void setName(String name) {
        this.name = Helper.getNormalisedString(name);
    }

    public Integer getGuid() {
        return guid;
    }

    public void setGuid(Integer guid) {
        this.guid = guid;
    }

    @Override
    @XmlTransient
    public boolean isValid(){
        return isValid(false,false);
    }

    @XmlTransient
    public boolean isValid(boolean print, boolean alreadyMerged) {
        boolean valid = getGuid() != null && getParentguid() != null && getParentguid().getGuid() != null;
        if(!valid){
            //let's try to fix it
            if(!alreadyMerged){
                merge(categoryJpaController.get(this));
                return isValid(print, true);
            }
            if(print)LOG.error(String.format("Category: %s is invalid",
                            this));
        }
        return valid;
    }

    @XmlTransient
    public List<Category> getCategoryList() {
        // The list is built on each call and kept apart from the mapped categoryList field, which
        // holds the children of a stored category.
        List<Category> categoryList = new ArrayList<>();

        //add self
        //until we hit a parent == child
        Category ref = this;
        // Builds the chain from this category up to the root. For bath -> plumbing -> home it adds
        // bath and plumbing in the loop and home after it, giving [bath, plumbing, home]. A root
        // alone is added once.
        do {
            categoryList.add(ref);
            LOG.info(String.format("###added : %s guid: %s", ref.getName(), ref.getGuid()));
            if(!ref.isValid()){
                LOG.error(String.format("Category is not valid: %s", ref.toString()));
            }
            ref = ref.getParentguid();
            //the top is when the object is linked to itself
        } while (!ref.equals(ref.getParentguid()));

        //we have hit the parent
        // add the top category that is a guid=parguid
        // in case there is only 1 Object, we have not added. so add
        if(!categoryList.isEmpty() && !categoryList.get(categoryList.size() -1).equals(ref)){
            categoryList.add(ref);
            LOG.info(String.format("###added : %s guid: %s",ref.getName(), ref.getGuid()));
        }
        return categoryList;
    }

    public void setCategory(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public Category getParentguid() {
        if(parentguid == null){
            LOG.error(String.format("###Category parentguid is null for Category id: %s", this.getId()));
        } else {
            //add the controller,
            parentguid.setCategoryJpaController(categoryJpaController);
        }
        return parentguid;
    }

    public void setParentguid(Category parentguid) {
        this.parentguid = parentguid;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash uses only the name, which categories equal by id or by guid or parent share.
        hash += (name != null ? name.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Category)) {
            return false;
        }
        Category other = (Category) object;
        //check if they have IDs. if they do it is a JPA aspect
        //do the equals based on > id
        if ((this.id != null && other.id != null) && (this.id.equals(other.id))) {
            return true;
        }
        //do the equals based on > guid or parent, plus name
        //parents are compared only below the roots, whose parent is themselves
        if( this.guid != null && other.guid != null
            && this.parentguid != null && other.parentguid != null && this.name.equals(other.name)
            && (this.guid.equals(other.guid) || (this.parentguid != this && other.parentguid != other
                && this.parentguid.equals(other.parentguid)))){
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Prints the name followed by the parent chain up to the root. isValid may run a
        // controller lookup here.
        return String.format("%s, %s",
                getName(),
                this.isValid() && !getParentguid().equals(this)?
                        this.getParentguid().toString(): "");
    }

    public Category merge(Category entity) {
        //TODO: we can merge the category lists too if needed
        //null is not accepted
        if(entity == null) return this;
        // Only fields that are still null are filled; name is never copied and the category list
        // is left alone.
        if(this.id == null && entity.id != null) this.id = entity.id;
        if(this.guid == null && entity.guid != null) this.guid = entity.guid;
        if(this.parentguid == null && entity.parentguid != null) this.parentguid = entity.parentguid;
        return this;
    }

    @Override
    public void setLastUpdated(Date date) {

    }

    @Override
    @XmlTransient
    public String getInvalidDetails() {
        // Lists each missing field, one per line; returns an empty string when nothing is missing.
        StringBuilder sb = new StringBuilder();
        if(getGuid()==null) {
            sb.append("Guid: ");
            sb.append(getGuid());
            sb.append("\n");
        }

        if(getParentguid() ==null){
            sb.append("ParentGuid: ");
            sb.append(getParentguid());
            sb.append("\n");
        } else if(getParentguid().getGuid() == null){
            sb.append("ParentGuid.Guid: ");
            sb.append(getParentguid().getGuid());
            sb.append("\n");
        }
        return sb.toString();
    }
}
