/*
 * JPA entity known solely by its name, inheriting id, equality and merge from NamedEntity;
 * Model.findByName looks rows up by exact name.
 */
package com.fennetor.db.entity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "Model.findByName", query = "SELECT m FROM Model m WHERE m.name = :name") })
public class Model extends NamedEntity<Model>
{
    private static final long serialVersionUID = 1L;

    public Model()
    {
    }

    public Model(String name)
    {
        super(name);
    }
}
