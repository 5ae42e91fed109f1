/*
 * Stores Bid entities and matches incoming bids to stored ones by bidder name, ebay item id and
 * value. merge pairs each incoming bid with its stored copy via get, then resolves its bidder
 * through the injected BidderJpaController, which must be set before merge runs. create saves bids
 * one at a time through the JpaController base.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class BidJpaController extends JpaController<Bid> {

	private static final Logger LOG = LoggerFactory.getLogger(BidJpaController.class);
	protected BidderJpaController bidderJpaController = null;
	
	
	
	
	public BidderJpaController getBidderJpaController() {
		return bidderJpaController;
	}

	public void setBidderJpaController(BidderJpaController bidderJpaController) {
		this.bidderJpaController = bidderJpaController;
	}

	public BidJpaController() {
		super(Bid.class);
	}

	/**
	 * Returns the stored bid matching all three values; when the entity fails JpaEntity.isValid or
	 * no row matches, the argument itself is returned.
	 */
	public Bid get(Bid entity) {
		if (JpaEntity.isValid(entity)) {
			Query q = this.getEntityManager().createNamedQuery("Bid.findByBid");
			q.setParameter("bidder", entity.getBidder().getName());
			q.setParameter("ebayid", entity.getItem().getEbayitemid());
			q.setParameter("value", entity.getValue());
			// Capping at one row means duplicate bids with the same three values do not make
			// getSingleResult fail; one of them is returned.
			q.setMaxResults(1);	
			try {
				return (Bid) q.getSingleResult();
			} catch (NoResultException ex) {
				LOG.info(String.format("%s not found", entity.toString()));
				return entity;
			}
		}
		return entity;
	}

	
	public void create(List<Bid> objs) throws NonexistentEntityException, EntityException {
		for (Bid bid : objs) {
			create(bid);
		}
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Bid create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		Bid bid = (Bid)obj;
		// hasId only picks the log wording; both cases go through super.create.
		LOG.info("###" + ((bid.hasId()) ? "updating: " : "creating: ") + bid.toString());
		super.create(bid);
		return bid;
	}

	@Transactional(propagation=Propagation.REQUIRED)
	public ListJpaBid merge(ListJpaBid bids) {
		ListJpaBid _bids = new ListJpaBid();
		Bid _bid;
		for (Bid bid: bids) {
			// get yields the stored copy or the bid itself, so merge always receives a non-null
			// argument for a non-null bid, and its result is what is collected.
			_bid = bid.merge(get(bid));
			_bid.setBidder(bidderJpaController.get(_bid.getBidder()));
			_bids.add(_bid);
		}
		return _bids;
	}
}
