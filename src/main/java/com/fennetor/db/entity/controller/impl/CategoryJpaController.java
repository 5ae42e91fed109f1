/*
 * Stores Category entities keyed by guid. merge resolves a category against its stored copy, then
 * recurses along the parentguid chain so each ancestor is resolved as well, returning null for a
 * category that is invalid after merging. The create overloads save a category's list in reverse
 * order, save an item's categories after merging each one, or save a single category, logging an
 * error and skipping it when it is invalid.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;
import com.fennetor.utils.Helper;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class CategoryJpaController extends JpaController<Category> {

	private static final Logger LOG = LoggerFactory.getLogger(CategoryJpaController.class);

	
	
	public CategoryJpaController() {
		super(Category.class);
	}

	
	
	@Transactional(propagation=Propagation.SUPPORTS)
	public Category get(Category entity) {
		// The two-flag isValid overload gates the lookup; a category failing it is returned
		// unchanged and does not get the controller attached.
		if (entity != null && entity.isValid(false, true)) {
			entity.setCategoryJpaController(this);			
			LOG.info(String.format("searching for %s", entity));
			Query q = getEntityManager().createNamedQuery("Category.findByGuid");
			q.setParameter("guid", entity.getGuid());
			q.setMaxResults(1);
			try {
				final Category _entity = (Category)q.getSingleResult();
				LOG.info(String.format("Found: %s", _entity));
				return _entity;
			} catch (final NoResultException ex) {
				LOG.info(String.format("%s not found", entity.getName()));
				return entity;
			}
		}
		return entity;
	}
	
	
    @Transactional(propagation=Propagation.REQUIRED)
	public void create(Category obj) throws NonexistentEntityException, EntityException {
		// Categories are saved in the reverse of getCategoryList's order.
		for (Category cat : Helper.reverse(obj.getCategoryList())) {
			this.create((JpaEntity) cat);
		}
	}


    @Transactional(propagation=Propagation.REQUIRED)
	public Category merge(Category entity) {		
		if (entity != null) {
			if (entity.isValid()) {
				final Category _entity = get(entity);
				// get returns its argument on a miss, so for a non-null entity this merge always
				// runs, against either the stored copy or the entity itself.
				if (_entity != null) {
					entity = entity.merge(_entity);
				}
				// Recursion stops at a category with no parent or whose parentguid equals the
				// category itself; the resolved parent replaces the original reference.
				if (entity.getParentguid() != null && !entity.getParentguid().equals(entity)) {
					entity.setParentguid(this.merge(entity.getParentguid()));
				}
				// Validity is checked again after merging, and a category that fails here is
				// returned as null, so callers of merge must handle null.
				if (!entity.isValid()) {
					entity.logEntityIsInvalid();
					entity = null;
				}
			} else {
				// A category that is invalid on entry is only logged and is still returned, unlike
				// one that becomes invalid after merging.
				entity.logEntityIsInvalid();
			}
		}
		return entity;
	}
    
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Category create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		Category cat = (Category) obj;
		if (cat.isValid()) {
			super.create(cat);
		} else {
			LOG.error(String.format("%s: is not valid", cat.toString()));
		}
		return cat;
	}
	
    @Transactional(propagation=Propagation.REQUIRED)
	public void create(Item item) throws NonexistentEntityException, EntityException {
		// Unlike create(Category), each category in the item's list is merged before it is saved.
		for (Category cat : item.getCategory().getCategoryList()) {
			this.create(this.merge(cat));
		}	
	}	

}
