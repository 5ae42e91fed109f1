/*
 * JPA entity known only by its name, taking id, equality and merge from NamedEntity; the named
 * query Condition.findByName returns the rows whose name matches exactly.
 */
package com.fennetor.db.entity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "Condition.findByName", query = "SELECT c FROM Condition c WHERE c.name = :name") })
public class Condition extends NamedEntity<Condition>
{
    private static final long serialVersionUID = 1L;

    public Condition()
    {
    }

    public Condition(String name)
    {
        super(name);
    }
}
