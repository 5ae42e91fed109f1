/*
 * Manufacture data access keyed by name. Before creating, a manufacturer is swapped for the stored
 * row with the same name, so saving an existing name updates that row instead of adding a second
 * one. After the merge, an entity that still lacks an id is looked up by name again.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.Manufacture;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ManufactureJpaController extends JpaController<Manufacture> {

    private static final Logger LOG = LoggerFactory.getLogger(ManufactureJpaController.class);

    public ManufactureJpaController() {
        super(Manufacture.class);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public JpaEntity create(JpaEntity obj) throws NonexistentEntityException, EntityException {
        // If a row with this name exists, its managed instance replaces obj and the merge below
        // updates it.
        obj = get((Manufacture)obj);
        obj = super.create(obj);
        // A new Manufacture gets its id only when the insert is flushed. Reading it back by name
        // picks up the stored row if the query can see it.
        if (!obj.hasId()){
            obj=get((Manufacture)obj);
        }
        LOG.info(String.format("###Manufacture merge: %s", (obj.hasId()? "ok":"failed")));
        return obj;
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public Manufacture get(Manufacture entity) {
        Manufacture _entity = null;
        if (JpaEntity.isValid(entity)) {
                Query q = getEntityManager().createNamedQuery("Manufacture.findByName");
                        q.setParameter("name", entity.getName());
                                // Only the first match is taken, so duplicate names don't raise
                                // NonUniqueResultException; with no match _entity stays null and
                                // the argument is returned.
                                q.setMaxResults(1);
                                try{
                                    _entity =  (Manufacture) q.getSingleResult();
                                } catch (NoResultException ex){
                }
        } 
            return (_entity == null? entity : _entity);
        }

}
