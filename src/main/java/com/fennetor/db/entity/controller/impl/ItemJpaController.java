/*
 * Stores ebay items together with their related entities. create looks up any stored item with the
 * same ebay item id, then resolves category, condition, location, bids, images, model and
 * manufacture through the injected controllers. It merges the result with the stored item and
 * saves it only when valid. Queries cover search by title fragment, lookup by id with a
 * below-average price flag from a native query, and picking one item due for reconciliation.
 * processExchange takes an item from an Apache Camel exchange and saves it without that resolution
 * step.
 */
package com.fennetor.db.entity.controller.impl;

import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.JpaEntity;
import com.fennetor.db.entity.controller.exceptions.EntityException;
import com.fennetor.db.entity.controller.exceptions.NonexistentEntityException;
import com.fennetor.utils.Helper;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ItemJpaController extends JpaController<Item> {
	private static final Logger LOG = LoggerFactory.getLogger(ItemJpaController.class);

	protected BidJpaController bidJpaController = null;
	protected ConditionJpaController conditionJpaController = null;
	protected CategoryJpaController categoryJpaController = null;
	protected LocationJpaController locationJpaController = null;
	protected ImageJpaController imageJpaController = null;
	protected ModelJpaController modelJpaController = null;
	protected ManufactureJpaController manufactureJpaController = null;
	
	/**
	 * Hours subtracted from the current time to build the reconciliation query's timestamp
	 * parameter; defaults to 1.
	 */
	protected Integer reconHoursFrequency = 1;
	
	public ModelJpaController getModelJpaController() {
		return modelJpaController;
	}

	public Integer getReconHoursFrequency() {
		return reconHoursFrequency;
	}

	public void setReconHoursFrequency(Integer reconHoursFrequency) {
		this.reconHoursFrequency = reconHoursFrequency;
	}
	
	@Autowired	
	public void setModelJpaController(ModelJpaController modelJpaController) {
		this.modelJpaController = modelJpaController;
	}

	
	public ManufactureJpaController getManufactureJpaController() {
		return manufactureJpaController;
	}
	
	@Autowired
	public void setManufactureJpaController(ManufactureJpaController manufactureJpaController) {
		this.manufactureJpaController = manufactureJpaController;
	}

	
	public ImageJpaController getImageJpaController() {
		return imageJpaController;
	}

	@Autowired
	public void setImageJpaController(ImageJpaController imageJpaController) {
		this.imageJpaController = imageJpaController;
	}

	public LocationJpaController getLocationJpaController() {
		return locationJpaController;
	}

	public void setLocationJpaController(LocationJpaController locationJpaController) {
		this.locationJpaController = locationJpaController;
	}

	public CategoryJpaController getCategoryJpaController() {
		return categoryJpaController;
	}
	

	@Autowired
	public void setCategoryJpaController(CategoryJpaController categoryJpaController) {
		this.categoryJpaController = categoryJpaController;
		LOG.info("###categoryJpaController has been injected");
	}

	public ConditionJpaController getConditionJpaController() {
		return conditionJpaController;
	}

	@Autowired
	public void setConditionJpaController(ConditionJpaController conditionJpaController) {
		this.conditionJpaController = conditionJpaController;
		LOG.trace("###conditionJpaController has been injected");
	}

	public BidJpaController getBidJpaController() {
		return bidJpaController;
	}

	@Autowired
	public void setBidJpaController(BidJpaController bidJpaController) {
		this.bidJpaController = bidJpaController;
		LOG.trace("###bidJpaController has been injected");
	}

	public ItemJpaController() {
		super(Item.class);
	}

	public ListJpaEntity<Item> getItemByTitle(String title) {
		LOG.trace("###Looking item by title : " + title);
		ListJpaEntity<Item> results = new ListJpaEntity<>();
		Query q = this.getEntityManager().createNamedQuery("Item.findByTitle");
		// The parameter is sent as %title%, and a null title is concatenated into the literal text
		// %null%.
		results.addAll(q.setParameter("title", "%" + title + "%").getResultList());
		return results;

	}

	public Item getItemByEbayId(Long id) {
		LOG.trace("###Looking item by ebayid : " + id);
		Query q = this.getEntityManager().createNamedQuery("Item.findEbayItemId");
		Item item = null;
		try {
			// On a hit, a second query sets the below-average flag; a miss leaves item null and
			// skips that query.
			item = (Item) q.setParameter("id", id).getSingleResult();
			item.setIsPriceBelowAvg(isPriceBelowAvg(id));
		} catch (NoResultException e) {

		}
		LOG.trace((item == null) ? String.format("###Item ebay id: %s doesn't exist", id)
				: String.format("###Found item by ebayid id: %s", id));
		return item;
	}

	public boolean isPriceBelowAvg(Long id) {
		Boolean priceBelowAvg = false;
		try {
			LOG.trace("###Looking for isPriceBelowAvg : " + id);
			// The SQL text comes from getNamedQueryCode and takes the id as positional parameter
			// 1; any failure is logged and leaves the result false.
			Query q = this.getEntityManager()
					.createNativeQuery(getNamedQueryCode(Item.class, "Item.isPriceBelowAvg"), Boolean.class);
			priceBelowAvg = (Boolean) q.setParameter(1, id).getSingleResult();

		} catch (NoResultException e) {
		} catch (Exception ex) {
			LOG.error(Helper.exceptionToString(ex));
		}
		LOG.trace(String.format("###Is item ebay id: %s below average: %s", id, priceBelowAvg));
		return priceBelowAvg;
	}

	public Item getOneNeedsReconciling(String source) {
		Query q = this.getEntityManager().createNamedQuery("Item.findOneNeedsReconciling");
		q.setMaxResults(1);
		try {
			Calendar cal = Calendar.getInstance();
	        cal.setTime(new Date());
	        // With the default of 1 and a current time of 14:00, the timestamp parameter is 13:00
	        // on the same day; a null frequency fails on unboxing, which the catch logs before
	        // returning null.
	        cal.add(Calendar.HOUR, -1*getReconHoursFrequency());
	        q = q.setParameter("source", source).setParameter("timestamp", cal.getTime());
			return (Item) q.getSingleResult();
		} catch (NoResultException e) {} catch (Exception ex) {
			LOG.error(ex.toString());
		}
		// Null means either no candidate or a failed query; only the error log tells the two
		// apart.
		return null;
	}
	
	public ListJpaEntity<Item> ExecuteNamedQuery(String query, int max) {
		LOG.trace("###Executing named query : " + query);
		// max caps the row count, and the rows are added unchecked, so the named query must select
		// Item rows.
		Query q = this.getEntityManager().createNamedQuery(query).setMaxResults(max);
		ListJpaEntity<Item> items = new ListJpaEntity<>();
		try {
			items.addAll(q.getResultList());
		} catch (NoResultException e) {

		}
		LOG.trace(String.format("###Executing named query returned: %s items", items.size()));
		return items;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Item create(JpaEntity obj) throws NonexistentEntityException, EntityException {
		Item item = (Item) obj;
		// The stored copy, which is null for a new item, is fetched before anything is resolved
		// and merged in last; this also runs the below-average price query on a hit.
		final Item _item = getItemByEbayId(item.getEbayitemid());
		if (_item == null) 
			LOG.info("###creating id: " + item.getEbayitemid());
		else
			LOG.info("###update id: " + item.getEbayitemid());

		Category cat = item.getCategory();
		cat.setCategoryJpaController(categoryJpaController);
		// Each reference is replaced by what its controller resolves; the bid and image merges
		// return new lists, and a category that becomes invalid during merge is set here as null.
		item.setCategory(categoryJpaController.merge(cat));
		item.setCondition(conditionJpaController.get(item.getCondition()));
		item.setLocation(locationJpaController.merge(item.getLocation()));
		item.setBidList(bidJpaController.merge(item.getBidList()));
		item.setImageList(imageJpaController.merge(item.getImageList()));
		item.setModel(modelJpaController.get(item.getModel()));
		item.setManufacture(manufactureJpaController.get(item.getManufacture()));
		
		item = item.merge(_item);
		// Only a valid item gets a new lastUpdated and is saved; an invalid one is logged with its
		// details and still returned unsaved.
		if (item.isValid()) {
			item.setLastUpdated(new Date());
			super.create(item);			
		} else {
			LOG.warn(String.format("###item id: %s is invalid", item.getEbayitemid()));
			LOG.warn(String.format("###Invalid details: %s", item.getInvalidDetails()));
		}		
		return item;

	}

	public Item load(Item item) {
		Item _item = null;
		// Without an item id nothing is queried and the argument comes back as is.
		if (item.hasItemId()) {
			_item = getItemByEbayId(item.getEbayitemid());
			// Images are loaded separately only when the stored item has none, replacing its list
			// with the query result.
			if (_item != null && Helper.count(_item.getImageList()) == 0) {
				_item.setImageList(new ListJpaEntity<>(imageJpaController.getImagesByEbayId(item.getEbayitemid())));
			}
			LOG.trace(String.format("###Loaded item: %s, Is null = %s, images %s", 
					item.getEbayitemid(), _item==null, (_item==null) ? 0 : Helper.count(_item.getImageList())));
		} 
		return (_item == null) ? item :  _item;
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void updateItem(Item item) {
		try {
			// Calls the base create directly, skipping the resolution and validity check in this
			// class's create; a failure is logged with the item id and not rethrown.
			super.create(item);
		} catch (Exception ex) {
			LOG.error(String.format("###Error saving last reconciliation: %s", item.getEbayitemid()), ex);
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void processExchange(Exchange exchange) {
		Item item = exchange.getIn().getBody(Item.class);
		// talk to db
		updateItem(item);
	}

}
