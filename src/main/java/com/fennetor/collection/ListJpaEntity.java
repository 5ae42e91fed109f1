package com.fennetor.collection;

import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListJpaEntity<T> extends ArrayList<T>
{

    private static final Logger LOG = LoggerFactory.getLogger(ListJpaEntity.class);

    public ListJpaEntity(List<T> list)
    {
        // A null list gives an empty list instead of failing; otherwise the elements are copied
        // in.
        super((list == null) ? new ArrayList() : list);
    }

    public ListJpaEntity()
    {
    }

    /**
     * Gets the maximum ID in the list.
     *
     * @return JpaEntity The entity with the maximum id.
     */
    public JpaEntity getMaxId()
    {
        Iterator it = super.iterator();
        Object max = null;
        JpaEntity maxEnt = null;
        while (it.hasNext())
        {
            JpaEntity ent = (JpaEntity) it.next();
            Object id = ent.getId();
            // Long and Integer ids compare numerically, String ids lexicographically, so "9" beats
            // "10". Ties keep the first entity, and an empty list returns null.
            if (id instanceof Long)
            {
                Long longid = (Long) id;
                if ((max == null) || ((Long) max < longid))
                {
                    max = id;
                    maxEnt = ent;
                }
            } else if (id instanceof Integer)
            {
                Integer intid = (Integer) id;
                if ((max == null) || ((Integer) max < intid))
                {
                    max = id;
                    maxEnt = ent;
                }
            } else if (id instanceof String)
            {
                String strid = (String) id;
                if ((max == null) || (((String) max).compareTo(strid) < 0))
                {
                    max = id;
                    maxEnt = ent;
                }
            } else
            {
                //Unknown object type so can't account for maximum
                maxEnt = ent;
            }
        }
        return maxEnt;
    }

    /**
     * Checks whether the entity passed in already exists in the list.
     *
     * @param obj JpaEntity to check the existence of (can be detached object).
     * @return boolean True if exists, false otherwise.
     */
    public boolean exists(JpaEntity obj)
    {
        JpaEntity ent = getMatchingEntity(obj);
        return ent != null;
    }

    //** Retrieves the first entity in the list that equals the given one
    public JpaEntity getMatchingEntity( JpaEntity obj )
    {
        // The argument's equals decides a match, so obj must not be null.
        Iterator it = super.iterator();
        while( it.hasNext() )
        {
            JpaEntity entity = (JpaEntity)it.next();
            if ( obj.equals( entity ) )
                return entity;
        }
        return null; //obj is a unique entity as matching entity not found
    }

    //** Retrieves all entities in the list that equal the given one
    public ListJpaEntity getMatchingEntities( JpaEntity obj )
    {
        ListJpaEntity list = new ListJpaEntity();
        Iterator it = super.iterator();
        while( it.hasNext() )
        {
            JpaEntity entity = (JpaEntity)it.next();
            if ( obj.equals( entity ) )
                list.add( entity );
        }
        return list;
    }    
    
    //** Replaces the matching entity with the given one, unless the given one is forced to be new
    public void mergeEntity( T obj )
    {
        // A force-new entity is added without removing its match, so both stay in the list.
        // Otherwise only the first match is removed, and the new one goes to the end.
        if ( !((JpaEntity)obj).isForceNew() )
        {
            JpaEntity entity = getMatchingEntity( (JpaEntity)obj );
            if ( entity != null )
                remove( entity );            
        }
            
        add( obj );
    }    
    
    //** Merges the given entities into the list, replacing matching entities
    public void mergeEntities( List<T> objs )
    {
        if( objs != null )
        {
            Iterator it = objs.iterator();
            while( it.hasNext() )
            {
                // The list is searched again after each add, so a later entry can match one added
                // earlier in this call. isForceNew is not consulted here.
                T obj = (T)it.next();
                JpaEntity entity = getMatchingEntity( (JpaEntity)obj );

                if( entity != null )
                {
                    //Retain the id of the matching entity
                    ((JpaEntity)obj).setId(entity.getId());
                    // The id is set first, so the Image merge starts from an incoming object that
                    // already carries the existing id.
                    if( entity instanceof Image )
                    {
                        obj = (T)((Image)obj).merge((Image)entity);
                    }
                    this.remove(entity);
                }
                add(obj);
            }
        }
    }

    public List<JpaEntity> getNewEntities( List<JpaEntity> objs )
    {
        List newObjs = new ListJpaEntity();
        // objs must not be null. Returns the entries with no match in this list, in their given
        // order.
        Iterator it = objs.iterator();
        while( it.hasNext() )
        {
            JpaEntity obj = (JpaEntity)it.next();
            JpaEntity entity = getMatchingEntity( obj );
            if ( entity == null )
                newObjs.add( obj );
        }
        return newObjs;
    }

    /**
     * Ensures that all the entities within the list are valid. If one isn't
     * valid, logs it and returns false.
     */
    public boolean isValid()
    {
        Iterator it = super.iterator();
        while (it.hasNext())
        {
            JpaEntity ent = (JpaEntity) it.next();
            // Stops at the first entity failing the check and logs it with the caller's stack.
            // Later entities go unchecked.
            if (!JpaEntity.isValidOrNull(ent))
            {
                LOG.error(String.format("###entity: %s is invalid.\nCalled from: %s", ent, Helper.getStackTrace()));
                JpaEntity.getEntityIsInvalid( ent );
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Each element is preceded by a newline, and an empty list gives "".
        for( T obj : this )
        {
            sb.append( "\n" );
            sb.append( obj );
        }
        return sb.toString();
    }

    /**
     * Determines if the list is less than another list.
     * @param list the list to compare with
     * @return true if the given list has more elements than this one
     */
    public boolean isLess(List list)
    {
        boolean ret = false;
        // A null list counts as not larger.
        if ((list != null) && (list.size() > this.size()))
        {
            ret = true;
        }
        return ret;
    }
}
