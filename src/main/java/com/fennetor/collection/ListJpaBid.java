package com.fennetor.collection;

import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.JpaEntity;

import java.util.Iterator;

/**
 * This class wraps a list of Bid entities and adds extra functionality to them.
 *
 */
public class ListJpaBid extends ListJpaEntity<Bid>
{
    public ListJpaBid(ListJpaBid bidList)
    {
        super(bidList);
    }

    public ListJpaBid()
    {
    }

    /**
     * Gets the bid with the highest value.
     *
     * @return Bid The highest bid, or null if the list is empty.
     */
    @Override
    public Bid getMaxId()
    {
        // Picks the bid with the greatest value by compareTo, not the greatest id as the parent
        // does. An empty list returns null.
        Iterator it = super.iterator();
        Bid maxbid = null;
        while (it.hasNext())
        {
            Bid ent = (Bid) it.next();
            if (maxbid == null)
            {
                maxbid = ent;
            } 
            else
            {
                // Strictly greater, so among equal values the earliest bid stays.
                if (ent.compareTo(maxbid) > 0)
                {
                    maxbid = ent;
                }
            }
        }
        return maxbid;
    }  
}
