/*
 * JPA entity identified just by its name, with id, equality and merge inherited from NamedEntity;
 * Manufacture.findByName selects the rows whose name is exactly the given one.
 */
package com.fennetor.db.entity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "Manufacture.findByName", query = "SELECT m FROM Manufacture m WHERE m.name = :name") })
public class Manufacture extends NamedEntity<Manufacture>
{
    private static final long serialVersionUID = 1L;

    public Manufacture()
    {
    }

    public Manufacture(String name)
    {
        super(name);
    }
}
