/*
 * JPA entity for a bidder known by its name, with an optional rating; NamedEntity supplies its id,
 * equality and merge, and Bidder.findByName fetches rows whose name matches exactly.
 */
package com.fennetor.db.entity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
@NamedQueries({ @NamedQuery(name = "Bidder.findByName", query = "SELECT bd FROM Bidder bd WHERE bd.name = :name") })
public class Bidder extends NamedEntity<Bidder>
{
    private static final long serialVersionUID = 1L;

    // Nullable, and not used by equality or merge, which look only at id and name.
    private Integer rating;

    public Integer getRating()
    {
        return rating;
    }

    public void setRating(Integer rating)
    {
        this.rating = rating;
    }

    public Bidder()
    {
    }

    public Bidder(String name)
    {
        super(name);
    }
}
