/*
 * Generic JPA data-access object that works on one entity class, held in objClass, through a
 * container-injected EntityManager. Create and edit both go through a merge, so the entity's id
 * decides between insert and update, and throwEntityException turns any merge failure into an
 * EntityException or NonexistentEntityException. Lookup, removal, counting and listing all use
 * objClass, so subclasses pass their entity class to the one-argument constructor.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.DAO;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.FlushModeType;
import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Resource
public class JpaController<T> implements DAO<JpaEntity> {

    private static final Logger LOG = LoggerFactory.getLogger(JpaController.class);
    @PersistenceContext
    private EntityManager em;
    /**
     * Entity class used by every lookup and JPQL string here; it stays null when the no-arg
     * constructor is used.
     */
    Class objClass = null;

    public JpaController() {
    }

    /**
     * Runs once after injection; with an EntityManager present it switches to commit-time
     * flushing, so pending changes are written when the transaction commits rather than before
     * each query.
     */
    @PostConstruct
    public void initIt() throws Exception {
        if (em == null) {
            LOG.info("####No EntityManager injected...");
        } else {
            LOG.info("###EntityManager has been injected");
        em.setFlushMode(FlushModeType.COMMIT);
        }
    }

    
    public JpaController(Class objClass) {
        this.objClass = objClass;
    }

    public EntityManager getEntityManager() {
        return em;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    private JpaEntity merge(JpaEntity obj) {
            // The id only picks the log wording; em.merge itself inserts or copies state onto the
            // managed row, and callers must keep the returned managed instance, not the argument.
            LOG.info("###" + (obj.hasId() ? "updating: " : "creating: ")  + obj);
        return em.merge(obj);
    }
    
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public JpaEntity create(JpaEntity obj) throws NonexistentEntityException, EntityException {

        // create and edit both go through merge, so either one inserts or updates depending on
        // whether the entity has an id, and returns the merged instance.
        try {
            obj = merge(obj);
        } catch (Exception ex) {
            LOG.error("###Create failed.", ex);
            // throwEntityException always throws, so the success log below runs only when the
            // merge succeeded.
            throwEntityException(ex, obj);
        }
        LOG.info(String.format("###Created Ok: %s",obj.getClass().getSimpleName()));
        return obj;
    }

    public JpaEntity refresh(JpaEntity obj) {
        em.refresh(obj);
        return obj;
    }

    public JpaEntity getReference(JpaEntity obj) {
        // Returns a reference for the argument's runtime class and id without necessarily loading
        // the row, so a missing row can surface later as EntityNotFoundException.
        obj = em.getReference(obj.getClass(), obj.getId());
        return obj;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JpaEntity edit(JpaEntity obj) throws NonexistentEntityException, EntityException {

        try {
            LOG.info("###AbstractJpaController::edit:\n" + obj.toString()); 
            obj = merge(obj);
        } catch (Exception ex) {
            LOG.error("###Create failed.", ex);
            throwEntityException(ex, obj);
        }
        LOG.info("###Created Ok");
        return obj;
    }

    /**
     * An exception with a non-empty message is thrown on as an EntityException with that message.
     * Only a null exception or one with an empty message reaches the throws below.
     */
    protected void throwEntityException(Exception ex, JpaEntity obj) throws NonexistentEntityException, EntityException {

        String msg = null;
        if (ex != null) {
            msg = ex.getLocalizedMessage();
        }
        if (msg != null && msg.length() != 0) {
            throw new EntityException(msg, ex);
        }
        // Without a message, the id picks the exception: a non-null id whose row cannot be found
        // gives NonexistentEntityException, and anything else an invalid-entity EntityException.
        Integer id = null;
        if (obj != null) {
            id = obj.getId();
        }
        if (id != null && find(id) == null) {
            throw new NonexistentEntityException("The " + obj.getClass().getName() + " with id " + id + " no longer exists.");
        }
        throw new EntityException("The " + obj.getClass().getName() + " with id " + id + " is invalid.", ex);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void remove(Object id) throws NonexistentEntityException, EntityException {
        JpaEntity obj = null;
        try {
            // getReference may return an unloaded proxy; the getId call sits inside the try so an
            // EntityNotFoundException from the lookup is caught and converted.
            obj = (JpaEntity) em.getReference(objClass, id);
            obj.getId();
        } catch (EntityNotFoundException ex) {
            throwEntityException(ex, obj);
        }
        // Reached only without an exception, because throwEntityException never returns normally.
        em.remove(obj);
    }

    @Override
    public List<JpaEntity> findEntities() {
        return findEntities(true, -1, -1);
    }

    @Override
    public List<JpaEntity> findEntities(int maxResults, int firstResult) {
        return findEntities(false, maxResults, firstResult);
    }

    private List<JpaEntity> findEntities(boolean all, int maxResults, int firstResult) {
        // The JPQL names the entity by objClass's simple name, which must match the name JPA maps
        // it under.
        Query q = em.createQuery("select o from " + objClass.getSimpleName() + " o");
        if (!all) {
            // Paging example: maxResults 10 and firstResult 20 return rows 21 to 30; the
            // no-argument overload passes all=true, so its -1 values are never applied.
            q.setMaxResults(maxResults);
            q.setFirstResult(firstResult);
        }
        return q.getResultList();
    }

    @Override
    public JpaEntity find(Object id) throws NonexistentEntityException, EntityException {
        // Unlike exists, a missing row throws NonexistentEntityException instead of yielding null.
        JpaEntity obj = (JpaEntity) em.find(objClass, id);
        if (obj == null) {
            throw new NonexistentEntityException("The " + objClass.getName() + " with id " + id + " does not exist.");
        }
        return obj;
    }

    @Override
    public boolean exists(JpaEntity object) {
        JpaEntity obj = (JpaEntity) em.find(objClass, object.getId());
        return (obj != null);
    }

    @Override
    public Long count() {
        // A JPQL count yields a Long, hence the cast; an empty table gives 0.
        return (Long) em.createQuery("select count(o) from " + objClass.getSimpleName() + " o").getSingleResult();
    }
    /**
     * Returns the JPQL text of the named query whose name equals the key exactly, or null when no
     * class in the searched chain declares it.
     */
    String getNamedQueryCode(Class<? extends Object> clazz, String namedQueryKey){
		NamedQueries namedQueriesAnnotation = clazz.getAnnotation(NamedQueries.class);
		NamedQuery[] namedQueryAnnotations = namedQueriesAnnotation.value();
		String code=null;
                for (NamedQuery namedQuery : namedQueryAnnotations){
			if (namedQuery.name().equals(namedQueryKey))
                        { 
                            code=namedQuery.query();
                            break;
                        }
		}
		// The search moves to the superclass only while that superclass is annotated
		// @MappedSuperclass, so a query declared on a mapped base class is found from its
		// subclass.
		if (code==null && clazz.getSuperclass().getAnnotation(MappedSuperclass.class)!=null){
			code=getNamedQueryCode(clazz.getSuperclass(),namedQueryKey);
		}
		return code;
	}

}
