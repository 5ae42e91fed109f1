/*
 * Stores Bidder entities, looking each one up by name before inserting. create skips bidders that
 * already have an id or are invalid, merges with the stored row when one is found, and otherwise
 * inserts and reads the bidder back by name. merge walks a bid list, keeps only valid bids and
 * swaps each bid's bidder for the one create returns.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Bidder;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class BidderJpaController extends JpaController<Bidder> {

	private static final Logger LOG = LoggerFactory.getLogger(BidderJpaController.class);

	public BidderJpaController() {
		super(Bidder.class);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public JpaEntity create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		// Entities that already have an id, or are invalid, come back untouched with no lookup or
		// save.
		if (!obj.hasId() && obj.isValid()) {
			Bidder bidder = get((Bidder) obj);
			// get returns its argument on a miss, so a stored copy is recognised by having an id,
			// not by being non-null.
			if (bidder == null || !bidder.hasId()) {
				obj = super.create(obj);
				// After inserting, the bidder is re-read by name so the returned object is the row
				// the named query finds, or obj itself on a miss.
				if (obj != null && ((Bidder) obj).getName() != null)
					obj = get((Bidder) obj);
			} else {
				obj = obj.merge(bidder);
			}
			LOG.info(String.format("###Bidder merge: %s", (obj.hasId()) ? "ok" : "failed"));
		}
		return obj;
	}

    @Transactional(propagation=Propagation.REQUIRED)
	public Bidder get(Bidder entity) {
		if (Bidder.isValid(entity)) {
			LOG.info(String.format("Searching for bidder: %s", entity.getName()));
			Query q = this.getEntityManager().createNamedQuery("Bidder.findByName");
			q.setParameter("name", entity.getName());

			q.setMaxResults(1);
			try {
				Bidder bidder = (Bidder) q.getSingleResult();
				LOG.info(String.format("Found bidder: %s, id: %s", bidder.getName(), bidder.getId()));
				return bidder;
			} catch (NoResultException ex) {
				return entity;
			}
		}
		return entity;
	}

    @Transactional(propagation=Propagation.REQUIRED)
	public ListJpaBid merge(ListJpaBid bids) throws NonexistentEntityException, EntityException {
		ListJpaBid _bids = new ListJpaBid();
		Bidder bidder;
		for (Bid bid : bids) {
			// Invalid bids are left out of the returned list, so it can be shorter than the input.
			if (bid.isValid()) {				
				// For a bidder that already has an id, create returns the same object.
				bidder = (Bidder) this.create(bid.getBidder());
				bid.setBidder(bidder);
				_bids.add(bid);
			}
		}
		return _bids;
	}

}
