/*
 * Model data access keyed by name, following the same steps as the manufacturer controller. A
 * model is matched to its stored row by name before the merge-based create, so an existing name is
 * updated rather than duplicated. A model still without an id afterwards is looked up by name once
 * more.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.Model;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ModelJpaController extends JpaController<Model> {

    private static final Logger LOG = LoggerFactory.getLogger(ModelJpaController.class);

    public ModelJpaController() {
        super(Model.class);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public JpaEntity create(JpaEntity obj) throws NonexistentEntityException, EntityException {
        // A stored model with the same name replaces obj, so the following merge updates that row.
        obj = get((Model)obj);
        obj = super.create(obj);
        // A newly merged Model gets its id only when the insert is flushed. The lookup by name
        // then fetches the stored row if it is visible.
        if (!obj.hasId()){
            obj=get((Model)obj);
        }
        LOG.info(String.format("###Model merge: %s", (obj.hasId()? "ok":"failed")));
        return obj;
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public Model get(Model entity) {
        Model _entity = null;
        if (JpaEntity.isValid(entity)) {
                Query q = getEntityManager().createNamedQuery("Model.findByName");
                        q.setParameter("name", entity.getName());
                                // Limiting to one result keeps duplicate names from throwing
                                // NonUniqueResultException; when nothing matches, the argument
                                // comes back unchanged.
                                q.setMaxResults(1);
                                try{
                                    _entity =  (Model) q.getSingleResult();
                                } catch (NoResultException ex){
                }
        } 
            return (_entity == null? entity : _entity);
        }

}
