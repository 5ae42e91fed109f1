/*
 * Exercises ItemJpaController and the controllers it works with against the database from the
 * Spring context, wiping it before each test through TestSupport.clearDatabase. item() builds an
 * item with a three-level category and location, a condition, model and manufacturer, one image,
 * and either one bid or a buy-now price. store() follows the order a save needs: bids through
 * bidderJpaController.merge, then images through imageJpaController.merge, then
 * itemJpaController.create. count() reads row counts straight from the tables with JdbcTemplate,
 * to check what create and the merges wrote.
 */
package com.fennetor.db.entity.controller.impl;

import static org.junit.Assert.*;

import com.fennetor.TestSupport;
import com.fennetor.collection.ListJpaBid;
import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.*;
import com.fennetor.db.entity.controller.exceptions.EntityException;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class ItemJpaControllerTest {

	@Autowired
	DataSource dataSource;
	@Autowired
	ItemJpaController itemJpaController;
	@Autowired
	CategoryJpaController categoryJpaController;
	@Autowired
	BidderJpaController bidderJpaController;
	@Autowired
	ImageJpaController imageJpaController;

	@Before
	public void clear() {
		TestSupport.clearDatabase(dataSource);
	}

	/**
	 * The category is given root first (Motors, Cars, leaf) and carries the category controller,
	 * while the location is given place first. A null bidder makes a buy-now item with no bids;
	 * otherwise the item gets one bid with rating "12" at the current time.
	 */
	Item item(long ebayId, String title, String leaf, String town, String bidder, double value) {
		Item item = new Item();
		item.setSource("ebay");
		item.setEbayitemid(ebayId);
		item.setTitle(title);
		item.setDescription("a car");
		item.setCategory(new Category(categoryJpaController, null, Arrays.asList("Motors", "Cars", leaf)));
		item.setLocation(new Location(null, new String[] { town, "Auckland", "New Zealand" }));
		item.setCondition(new Condition("Used"));
		item.setModel(new Model("Falcon"));
		item.setManufacture(new Manufacture("Ford"));
		ListJpaBid bids = new ListJpaBid();
		if (bidder == null)
			item.setBuynow(value);
		else {
			Bid bid = new Bid(bidder, "12");
			bid.setValue(value);
			bid.setTime(new Date());
			bid.setItem(item);
			bids.add(bid);
		}
		item.setBidList(bids);
		ListJpaEntity<Image> images = new ListJpaEntity<>();
		// The image url is built from the eBay id, so items with different ids never share an
		// image row.
		images.add(new Image(item, "http://img/" + ebayId + ".jpg", new byte[] { 1, 2 }));
		item.setImageList(images);
		return item;
	}

	Item store(Item item) throws Exception {
		// Bids and images are merged with stored rows before create, so storing the same item
		// again reuses its bidder and image rows instead of adding new ones.
		item.setBidList(bidderJpaController.merge(item.getBidList()));
		item.setImageList(imageJpaController.merge(item.getImageList()));
		return itemJpaController.create(item);
	}

	int count(String table) {
		// The table name is pasted into the SQL text, so only the fixed table names used by these
		// tests should be passed.
		return new JdbcTemplate(dataSource).queryForObject("select count(*) from " + table, Integer.class);
	}

	@Test
	public void createStoresTheWholeItem() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		Item got = itemJpaController.getItemByEbayId(1L);
		// Title and source come back upper-cased, while condition, model and manufacturer keep the
		// case they were given.
		assertEquals("FORD FALCON", got.getTitle());
		assertEquals("EBAY", got.getSource());
		assertEquals("FALCON, CARS, MOTORS, ", got.getCategory().toString());
		assertEquals("REMUERA, AUCKLAND, NEW ZEALAND, ", got.getLocation().toString());
		assertEquals("Used", got.getCondition().getName());
		assertEquals("Falcon", got.getModel().getName());
		assertEquals("Ford", got.getManufacture().getName());
		assertEquals(1, got.getBidList().size());
		assertEquals("joe", got.getBidList().get(0).getBidder().getName());
		// The rating given as the string "12" comes back as the number 12.
		assertEquals(Integer.valueOf(12), got.getBidList().get(0).getBidder().getRating());
		assertEquals(100d, got.getBidList().get(0).getValue(), 0);
		assertArrayEquals(new byte[] { 1, 2 }, got.getImageList().get(0).getData());
		// a stored row's chain is itself and its parents, not its children
		assertEquals("CARS, MOTORS", got.getCategory().getParentguid().getCategoryList().stream().map(Category::getName).collect(Collectors.joining(", ")));
		assertEquals("AUCKLAND, NEW ZEALAND", got.getLocation().getParentguid().getLocationList().stream().map(Location::getName).collect(Collectors.joining(", ")));
		// load takes a probe carrying only the eBay id and returns the stored item with its
		// images.
		Item probe = new Item();
		probe.setEbayitemid(1L);
		Item loaded = itemJpaController.load(probe);
		assertEquals(got.getId(), loaded.getId());
		assertEquals(1, loaded.getImageList().size());
	}

	@Test
	public void createSameEbayIdUpdates() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		// Storing the same eBay id twice updates the one row: one item, bid, bidder and image
		// each, and three categories and three locations for the two chains.
		store(item(1L, "Ford Falcon XR6", "Falcon", "Remuera", "joe", 100));
		assertEquals("FORD FALCON XR6", itemJpaController.getItemByEbayId(1L).getTitle());
		for (String table : new String[] { "item", "bid", "bidder", "image" })
			assertEquals(table, 1, count(table));
		// Three category rows and three location rows mean each level of a chain is a row of its
		// own.
		assertEquals(3, count("category"));
		assertEquals(3, count("location"));
	}

	@Test
	public void invalidItemIsNotStored() throws Exception {
		Item item = item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100);
		// Without a description the item is invalid; create skips it without throwing, and nothing
		// is written.
		item.setDescription(null);
		store(item);
		assertEquals(0, count("item"));
		assertNull(itemJpaController.getItemByEbayId(1L));
	}

	@Test
	public void failedCreateIsReported() throws Exception {
		Item item = item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100);
		// its text, which the save logs, cannot be written
		item.setIsvehical(null);
		try {
			store(item);
			fail("an item that was not saved");
		} catch (EntityException expected) {
		}
		assertEquals(0, count("item"));
	}

	@Test
	public void lookUps() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		store(item(2L, "Holden Commodore", "Falcon", "Remuera", null, 300));
		store(item(3L, "Ford Laser", "Laser", "Remuera", "ann", 50));
		// Item.findByTitle is the "like" query: a part of the title matches
		assertEquals(2, itemJpaController.getItemByTitle("FORD").size());
		// ExecuteNamedQuery caps the result at the given count: 2 of the 3 items, then all 3 when
		// 10 are allowed.
		assertEquals(2, itemJpaController.ExecuteNamedQuery("Item.findAll", 2).size());
		assertEquals(3, itemJpaController.ExecuteNamedQuery("Item.findAll", 10).size());
		// The results fit an average taken per leaf category. FALCON holds 100 and 300, with a
		// mean of 200, so item 1 is below it and item 2 is not. LASER holds only 50, which equals
		// its own mean, so item 3 is not below.
		assertTrue(itemJpaController.isPriceBelowAvg(1L));
		assertFalse(itemJpaController.isPriceBelowAvg(2L));
		assertFalse(itemJpaController.isPriceBelowAvg(3L));
		// getItemByEbayId also fills the isPriceBelowAvg flag on the item it returns.
		assertTrue(itemJpaController.getItemByEbayId(1L).isIsPriceBelowAvg());
	}

	@Test
	public void oneNeedsReconciling() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		// A just-stored item counts as reconciled. Set back 23 hours it is still not due; set back
		// 25 hours it is due, but only for its own source, EBAY.
		assertNull(itemJpaController.getOneNeedsReconciling("EBAY"));
		JdbcTemplate db = new JdbcTemplate(dataSource);
		db.update("update item set lastreconciled = now() - interval '23 hours'");
		assertNull(itemJpaController.getOneNeedsReconciling("EBAY"));
		db.update("update item set lastreconciled = now() - interval '25 hours'");
		assertNull(itemJpaController.getOneNeedsReconciling("GRAYS"));
		assertEquals(Long.valueOf(1L), itemJpaController.getOneNeedsReconciling("EBAY").getEbayitemid());
	}

	@Test
	public void updateIsStamped() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		Item item = itemJpaController.getItemByEbayId(1L);
		// Three days back, in milliseconds. updateItem is expected to stamp a newer time over it.
		Date old = new Date(System.currentTimeMillis() - 86400000L * 3);
		item.setLastreconciled(old);
		itemJpaController.updateItem(item);
		assertTrue(new JdbcTemplate(dataSource).queryForObject("select lastreconciled from item", Date.class).after(old));
	}

	@Test
	public void mergesUseStoredRows() throws Exception {
		store(item(1L, "Ford Falcon", "Falcon", "Remuera", "joe", 100));
		Item first = itemJpaController.getItemByEbayId(1L);
		// Merging a new leaf under stored parents gives no id for the leaf but points it at the
		// stored CARS row as its parent.
		Category cat = categoryJpaController.merge(new Category(categoryJpaController, null, Arrays.asList("Motors", "Cars", "Laser")));
		assertNull(cat.getId());
		assertEquals(first.getCategory().getParentguid().getId(), cat.getParentguid().getId());
		// A location whose whole chain matches a stored one takes the stored id.
		Location loc = itemJpaController.getLocationJpaController().merge(new Location(null, new String[] { "Remuera", "Auckland", "New Zealand" }));
		assertEquals(first.getLocation().getId(), loc.getId());
		// Item 2 adds one category (LASER) and one location (PONSONBY), reuses bidder joe and adds
		// its own bid, giving 4, 4, 1 and 2 rows.
		store(item(2L, "Ford Laser", "Laser", "Ponsonby", "joe", 50));
		assertEquals(4, count("category"));
		assertEquals(4, count("location"));
		assertEquals(1, count("bidder"));
		assertEquals(2, count("bid"));
		// a new row comes back as stored, with its id
		assertNotNull(bidderJpaController.edit(new Bidder("kim")).getId());
	}
}
