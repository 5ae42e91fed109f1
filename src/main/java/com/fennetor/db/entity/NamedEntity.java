package com.fennetor.db.entity;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An entity known by its name alone (Bidder, Condition, Manufacture, Model): one row serves every
 * item that names it.
 */
@MappedSuperclass
public abstract class NamedEntity<T extends NamedEntity<T>> extends JpaEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Integer id;

    @Basic(optional = false)
    @Column(nullable = false, length = 255)
    private String name;

    public NamedEntity()
    {
    }

    public NamedEntity(String name)
    {
        this.name = name;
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

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == null || object.getClass() != getClass())
        {
            return false;
        }
        NamedEntity other = (NamedEntity) object;
        // Equal ids match; otherwise equal names do.
        if (id != null && id.equals(other.id))
        {
            return true;
        }
        return name != null && name.equals(other.name);
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean isValid()
    {
        return !isNullOrEmpty(name);
    }

    @XmlTransient
    @Override
    public String getInvalidDetails()
    {
        return isValid() ? "" : "Name: " + name + "\n";
    }

    // Fills only the id from the given one; a null argument changes nothing.
    @SuppressWarnings("unchecked")
    public T merge(T entity)
    {
        if (entity != null && id == null && entity.getId() != null)
        {
            setId(entity.getId());
        }
        return (T) this;
    }

    @Override
    public void setLastUpdated(Date lastUpdated)
    {
        //no lastUpdated on a named entity
    }
}
