/*
 * Base class for the persistent entities, giving each an integer id contract, validity checks and
 * two flags held only in memory. Whether an entity counts as new comes from an explicit flag when
 * one was set, otherwise from the absence of a non-zero id. Subclasses supply isValid and
 * getInvalidDetails, which the static helpers and the logging methods call to test entities and
 * report why one fails.
 */
package com.fennetor.db.entity;

import com.fennetor.collection.ListJpaEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public abstract class JpaEntity implements Serializable{

    /**
     * Neither flag is persisted by JPA, so an entity loaded from the database starts with forceNew
     * false and NEW null.
     */
    @Transient
    private boolean forceNew = false;
    @Transient
    private Boolean NEW = null;

    public abstract Integer getId();
    public abstract void setId(Integer id);

    @Transactional
    public abstract void setLastUpdated(Date lastUpdated);
    public abstract String getInvalidDetails();
    public abstract boolean isValid();

    public boolean isNEW() {
        // Example: with NEW unset, an id of null or 0 reports new and an id of 5 reports not new;
        // after setNEW(false) an id of 0 still reports not new.
        return NEW == null ? !hasId() : NEW;
    }

    public boolean hasId() {
        return getId() != null && getId() != 0;
    }

    public void setNEW(boolean NEW) {
        this.NEW = NEW;
    }

    public boolean isForceNew() {
        return forceNew;
    }

    public void setForceNew(boolean forceNew) {
        this.forceNew = forceNew;
    }

    public JpaEntity merge(JpaEntity object) {
        // Copies the flags onto the argument, which must not be null, and returns it; isNEW
        // resolves a derived value, so a source with id 5 and no flag makes the target not new
        // even if the target has no id.
        object.setForceNew(forceNew);
        object.setNEW(isNEW());
        return object;
    }

    public boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isValid(JpaEntity jpaEntity) {
        return jpaEntity != null && jpaEntity.isValid();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidOrNull(JpaEntity jpaEntity) {
        return jpaEntity == null || jpaEntity.isValid();
    }

    /**
     * Treats a null list as valid, the same as isValidOrNull below.
     */
    public static boolean isValid(ListJpaEntity listJpaEntity) {
        return listJpaEntity == null || listJpaEntity.isValid();
    }

    public static boolean isValidOrNull(ListJpaEntity listJpaEntity) {
        return listJpaEntity == null || listJpaEntity.isValid();
    }

    public void logEntityIsInvalid() {
        // Logs at error level with this entity's toString text and then its getInvalidDetails
        // text.
        Logger LOG = LoggerFactory.getLogger(getClass());
        LOG.error(String.format("###%s is invalid", this));
        LOG.error(String.format("###Invalid details: %s", getInvalidDetails()));
    }

    public static void getEntityIsInvalid(JpaEntity entity) {
        // Logs the entity's class name rather than its toString text, and uses JpaEntity's logger
        // when the entity is null.
        Logger LOG = LoggerFactory.getLogger(entity != null ? entity.getClass() : JpaEntity.class);
        if (entity != null) {
            LOG.error(String.format("###%s is invalid", entity.getClass().getName()));
            LOG.error(String.format("###Invalid details: %s", entity.getInvalidDetails()));
        } else {
            LOG.error(String.format("###JpaEntity is null"));
        }
    }
}
