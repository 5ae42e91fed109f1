/*
 * JPA entity listener that sets an Item's last-reconciled date to the current time just before the
 * entity is first persisted and before each update.
 */
package com.fennetor.db.entity.listener;

import com.fennetor.db.entity.Item;

import java.util.Date;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SaveOrUpdateDateListener {

	private static final Logger LOG = LoggerFactory.getLogger(SaveOrUpdateDateListener.class);

	@PrePersist
	@PreUpdate
	@Transactional
	public void setLastUpdated(Item entity) {
		Date now = new Date();
		LOG.info(String.format("Updating last reconciled date: %s", now));
		entity.setLastreconciled(now);
	}

}
