/*
 * Runs the eBay parser against the stub sites, which TestSupport.startSites starts once per class,
 * and wipes the database before each test. parse() builds a parser for a listing url and returns
 * its items, and names() turns category and location chains into lists of names for comparison.
 * The tests check the fields taken from a listing, the error for a page without an item id, the
 * swap of an ended item for the page it links to, and the static cap on items per listing.
 */
package com.fennetor.html.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennetor.TestSupport;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.Location;
import com.fennetor.html.parsers.exceptions.ParserException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The eBay parse job against the pages under stubs/sites: www.ebay.com, offer.ebay.com and
 * i.ebayimg.com.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class EbayItemsParserTest {

	private static final String LISTING = "http://www.ebay.com/sch/i.html?_nkw=ford+falcon";

	@Autowired
	private DataSource dataSource;

	@BeforeClass
	public static void startSites() throws Exception {
		TestSupport.startSites();
	}

	@Before
	public void clearDatabase() {
		TestSupport.clearDatabase(dataSource);
	}

	/**
	 * A fresh parser is built on each call with only its url set, so the static maxItems value
	 * applies to it.
	 */
	private static List<Item> parse(String url) throws Exception {
		EbayItemsParser parser = new EbayItemsParser();
		parser.setUrl(url);
		return parser.parse();
	}

	private static List<String> names(Category category) {
		List<String> names = new ArrayList<>();
		for (Category c : category.getCategoryList())
			names.add(c.getName());
		return names;
	}

	private static List<String> names(Location location) {
		List<String> names = new ArrayList<>();
		for (Location l : location.getLocationList())
			names.add(l.getName());
		return names;
	}

	/**
	 * Parses an ISO-8601 instant given in UTC, so the expected times do not depend on the
	 * machine's zone.
	 */
	private static Date at(String instant) {
		return Date.from(Instant.parse(instant));
	}

	@Test
	public void parsesTheListedItemsSkippingTheMissingPage() throws Exception {
		List<Item> items = parse(LISTING);
		// One listed page is missing and is skipped, which leaves two items.
		assertEquals(2, items.size());

		Item car = items.get(0);
		assertEquals(Long.valueOf(261734952881L), car.getEbayitemid());
		assertEquals("EBAY", car.getSource());
		assertEquals("http://www.ebay.com/itm/261734952881?orig_cvip=true", car.getUrl());
		assertEquals("FORD FALCON BF XR6 SEDAN AUTO", car.getTitle());
		// The category chain is leaf first and four levels deep; the location chain is place
		// first.
		assertEquals(Arrays.asList("FALCON", "FORD", "CARS", "EBAY MOTORS"), names(car.getCategory()));
		assertEquals(Arrays.asList("PENRITH", "NEW SOUTH WALES", "AUSTRALIA"), names(car.getLocation()));
		assertEquals("Used", car.getCondition().getName());
		assertEquals(Double.valueOf(5600), car.getStartprice());
		assertNull(car.getBuynow());
		// With a start price and no buy-now price, fixedprice takes the start price of 5600.
		assertEquals(Double.valueOf(5600), car.getFixedprice());
		assertEquals(at("2015-01-19T02:32:00Z"), car.getEnds());
		assertTrue(car.getDescription().contains("Full service history"));
		List<String> bids = new ArrayList<>();
		for (Bid bid : car.getBidList())
			bids.add(String.format("%s %s %s %s", bid.getBidder().getName(), bid.getBidder().getRating(), bid.getValue(),
					bid.getTime().toInstant()));
		// Bids come newest first, with masked bidder names, ratings and UTC times, and the same
		// bidder t***r appears twice.
		assertEquals(Arrays.asList("t***r 112 5600.0 2015-01-18T03:02:11Z", "a***s 45 5500.0 2015-01-18T02:47:30Z",
				"t***r 112 5100.0 2015-01-16T17:15:02Z"), bids);
		assertTrue(car.isReservemet());
		List<String> images = new ArrayList<>();
		for (Image image : car.getImageList())
			images.add(image.getUrl() + " " + image.getData().length);
		// Each image is fetched from the stub image host; the number after each url is the byte
		// length of its data.
		assertEquals(Arrays.asList("http://i.ebayimg.com/images/g/jKsAAOSwPcVUs3Qe/s-l1600.jpg 645",
				"http://i.ebayimg.com/images/g/mTMAAOSw8E9Us3Qk/s-l1600.jpg 655"), images);
		assertEquals("FORD", car.getManufacture().getName());
		assertEquals("FALCON", car.getModel().getName());
		assertEquals(Integer.valueOf(2008), car.getDateofmanufacture());
		assertEquals(Integer.valueOf(186000), car.getKilometres());
		assertEquals(Integer.valueOf(4000), car.getEngine());
		assertEquals(Integer.valueOf(4), car.getGears());
		assertEquals("RWD", car.getDrivetype());
		assertEquals("WHITE", car.getColour());
		assertEquals("SEDAN", car.getType());

		// The second item is not a vehicle: its vehicle fields stay null, and with no bids
		// reservemet is false.
		Item badge = items.get(1);
		assertEquals(Long.valueOf(281563847205L), badge.getEbayitemid());
		assertEquals("FORD FALCON XR6 BOOT BADGE BA BF GENUINE", badge.getTitle());
		assertEquals(Arrays.asList("AUTOMOBILIA", "TRANSPORTATION", "COLLECTIBLES"), names(badge.getCategory()));
		assertEquals(Arrays.asList("GEELONG", "VICTORIA", "AUSTRALIA"), names(badge.getLocation()));
		assertEquals("New", badge.getCondition().getName());
		assertNull(badge.getStartprice());
		assertEquals(Double.valueOf(45), badge.getBuynow());
		// With no start price, fixedprice takes the buy-now price of 45.
		assertEquals(Double.valueOf(45), badge.getFixedprice());
		assertEquals(at("2015-02-02T19:20:45Z"), badge.getEnds());
		assertTrue(badge.getBidList().isEmpty());
		assertEquals(false, badge.isReservemet());
		assertEquals(1, badge.getImageList().size());
		assertNull(badge.getManufacture());
		assertNull(badge.getKilometres());
		assertNull(badge.getDateofmanufacture());
	}

	@Test
	public void pageWithoutItemIdIsParserException() throws Exception {
		try {
			// This listing leads to a page without an item id, and the ParserException wraps a
			// cause with the message "ebay item is null".
			parse("http://www.ebay.com/sch/i.html?_nkw=ford+ranger");
			fail("a page without an item id was parsed");
		} catch (ParserException ex) {
			assertEquals("ebay item is null", ex.getCause().getMessage());
		}
	}

	@Test
	public void endedPageIsSwappedForThePageItLinksTo() throws Exception {
		// An item known only by an ended item id comes back as the item its page links to, which
		// has a different eBay id.
		Item ended = new Item();
		ended.setEbayitemid(281540219377L);
		assertEquals(Long.valueOf(281563847205L), EbayItemsParser.parse(ended).getEbayitemid());
	}

	@Test
	public void maxItemsStopsTheListing() throws Exception {
		// maxItems is static and shared by every parser, so the old value is restored in finally,
		// leaving other tests unaffected.
		int maxItems = EbayItemsParser.getMaxItems();
		EbayItemsParser.setMaxItems(1);
		try {
			assertEquals(1, parse(LISTING).size());
		} finally {
			EbayItemsParser.setMaxItems(maxItems);
		}
	}
}
