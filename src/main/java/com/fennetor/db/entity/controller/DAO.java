/*
 * Declares the generic persistence contract over an entity type T: create, edit, remove and find
 * by id, full or paged listing, an existence check and a row count.
 */
package com.fennetor.db.entity.controller;

import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import java.util.List;

/**

 * Generic data access operations for JPA entities.

 */

public interface DAO<T> {

	public T create(T entity) throws NonexistentEntityException, EntityException;

	public T edit(T entity) throws NonexistentEntityException, EntityException;

	public void remove(Object id) throws NonexistentEntityException, EntityException;

	public T find(Object id) throws NonexistentEntityException, EntityException;

	public List<T> findEntities();

	/**
	 * The paging overload takes the page size first and the start offset second.
	 */
	public List<T> findEntities(int maxResults, int firstResult);

	public boolean exists(T p);
	
	public Long count();

}
