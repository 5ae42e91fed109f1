/*
 * Stores Condition entities keyed by name: get swaps an incoming condition for the stored one with
 * the same name, and create saves the resolved condition, re-reading it by name if the save leaves
 * it without an id.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.Condition;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ConditionJpaController extends JpaController<Condition> {

	private static final Logger LOG = LoggerFactory.getLogger(ConditionJpaController.class);

	public ConditionJpaController() {
		super(Condition.class);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public JpaEntity create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		// Resolving first means super.create receives the stored row whenever one with this name
		// exists.
		obj = get((Condition) obj);
		obj = super.create(obj);
		if (!obj.hasId()) {
			obj = get((Condition) obj);
		}
		LOG.info(String.format("###Condition merge: %s", (obj.hasId()) ? "ok" : "failed"));

		return obj;
	}

	@Transactional(propagation = Propagation.SUPPORTS)
	public Condition get(Condition entity) {
		Condition _entity = null;
		if (JpaEntity.isValid(entity)) {
			Query q = this.getEntityManager().createNamedQuery("Condition.findByName");
			q.setParameter("name", entity.getName());
			q.setMaxResults(1);
			try {
				_entity = (Condition) q.getSingleResult();
			} catch (NoResultException e) {

			}
		}
		// A miss, an invalid entity or a null one all yield the argument itself.
		return (_entity == null) ? entity : _entity;
	}

}
