/*
 * Location data access that matches locations by guid and walks each one's parent chain. merge
 * swaps a location for its stored counterpart found through Location.findByGuid and recurses up
 * parentguid until a location is its own parent. The create overloads then persist each valid
 * location of a list through the inherited merge-based create.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.Location;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;
import com.fennetor.utils.Helper;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class LocationJpaController extends JpaController<Location> {

    private static final Logger LOG = LoggerFactory.getLogger(LocationJpaController.class);

    public LocationJpaController() {
        super(Location.class);
    }

    /**
     * Returns the stored location with the same guid, or the argument itself when it is invalid or
     * no row matches.
     */
    public Location get(Location entity) {
         if (JpaEntity.isValid(entity)) {
	        Query q = getEntityManager().createNamedQuery("Location.findByGuid");
	        		q.setParameter("guid", entity.getGuid());
	        		try{
	        			return (Location) q.getSingleResult();
	        		} catch (NoResultException ex){
	        		}
                } 
	        return entity;
        }

    @Transactional(propagation = Propagation.REQUIRED)
    public void create(Location obj) throws NonexistentEntityException, EntityException {
		// The list is walked in reverse order; invalid entries are logged and skipped rather than
		// stopping the loop.
		for (Location loc : Helper.reverse(obj.getLocationList())) {
			if (loc.isValid()) {
				// The cast selects the JpaEntity overload, which delegates to the inherited create
				// instead of recursing into this method.
				create((JpaEntity) loc);
			} else {
				LOG.error(String.format("%s: is not valid", loc.toString()));
			}
		}
    }
	
    @Transactional(propagation = Propagation.REQUIRED)
    public void create(Item item) throws NonexistentEntityException, EntityException {
		for (Location loc : item.getLocation().getLocationList()) {
			// merge returns a Location, so this calls create(Location), which creates the entries
			// of that location's own list.
			create(merge(loc));
		}
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Location merge(Location entity) {
		if (entity != null) {
			if (entity.isValid()) {
				Location _entity = get(entity);
				if (_entity != null) {
					entity = entity.merge(_entity);
				}
				// A location that is its own parent ends the recursion. Example: A has parent B
				// and B has parent B, so merging A merges B, and B stops there.
				if (!entity.getParentguid().equals(entity)) {
					entity.setParentguid(merge(entity.getParentguid()));
				}
			} else {
				entity.logEntityIsInvalid();
			}
		}
		return entity;
    }

	@Override
    @Transactional(propagation = Propagation.REQUIRED)
	public Location create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		// The argument is returned, not the merged instance produced by the superclass.
		Location location = (Location) obj;
		super.create(location);
		return location;
	}
    
}
