/*
 * Checks the Grays parsers against the stub sites, which start once per class, and wipes the
 * database before each test. GraysItemsParser reads a search listing and returns one Item per lot
 * page, and GraysItemParser parses the text of a single page; a lot's number is kept in the eBay
 * item id field. The helpers at the end compare chains by name, build expected end times in the
 * local zone, and check bids and images, the images against the stub files on disk. One test
 * stores a parsed lot through ItemJpaController, to show that parsing a stored lot again merges in
 * its database id.
 */
package com.fennetor.html.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennetor.TestSupport;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.Location;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class GraysItemsParserTest {

	private static final String LISTING = "http://www.graysonline.com/search?keyword=ford+falcon";
	/**
	 * An image url is this prefix plus a query naming the lot and the picture index, and the same
	 * text names the stub file that holds its bytes.
	 */
	private static final String IMAGES = "http://res1.graysonline.com/handlers/imagehandler.ashx?t=sh&id=";

	@Autowired
	private DataSource dataSource;
	@Autowired
	private ItemJpaController itemJpaController;

	@BeforeClass
	public static void startSites() throws Exception {
		TestSupport.startSites();
	}

	@Before
	public void clear() {
		TestSupport.clearDatabase(dataSource);
	}

	@Test
	public void parseReturnsTheListedLotsWithTheirPageFields() throws Exception {
		GraysItemsParser parser = new GraysItemsParser();
		parser.setUrl(LISTING);
		List<Item> items = parser.parse();
		// lot 0037-5023505 has no page (404) and is skipped
		assertEquals(2, items.size());

		Item car = items.get(0);
		// The digits of lot 0037-5023498 appear in this id after a leading 9.
		assertEquals(Long.valueOf(900375023498L), car.getEbayitemid());
		assertEquals("2009 FORD FALCON FG XR6 SEDAN", car.getTitle());
		// Grays categories have two levels, listed leaf first; the location is suburb, state and
		// country.
		assertEquals(Arrays.asList("CARS", "MOTOR VEHICLES"), names(car.getCategory().getCategoryList()));
		assertEquals(Arrays.asList("SILVERWATER", "NSW", "AUSTRALIA"), names(car.getLocation().getLocationList()));
		assertEquals("Used", car.getCondition().getName());
		// buynow holds 9250, the same value as the top bid, while startprice is 500.
		assertEquals(9250.0, car.getBuynow(), 0);
		assertEquals(500.0, car.getStartprice(), 0);
		// The expected end time is a wall-clock time in the system default zone, built by local().
		assertEquals(local(2018, 3, 18, 19, 30), car.getEnds());
		assertFalse(car.isEnded());
		assertTrue(car.isReservemet());
		List<Bid> bids = car.getBidList();
		assertEquals(3, bids.size());
		assertBid(bids.get(0), "falconfan", 9250.0, "2018-03-15T09:12:40Z");
		// Bids are newest first, so index 2 is the oldest and lowest.
		assertBid(bids.get(2), "jbloggs72", 8750.0, "2018-03-14T08:45:12Z");
		assertImages(car, "5023498&s=gl&index=0", "5023498&s=gl&index=1");
		assertTrue(car.getIsvehical());
		assertEquals("Ford", car.getManufacture().getName());
		assertEquals("Falcon", car.getModel().getName());
		assertEquals(Integer.valueOf(2009), car.getDateofmanufacture());
		assertEquals(Integer.valueOf(156234), car.getKilometres());
		assertEquals(Integer.valueOf(6), car.getEngine());
		assertEquals(Integer.valueOf(6), car.getGears());
		assertEquals("AUTOMATIC", car.getDrivetype());
		assertEquals("SILVER", car.getColour());
		assertEquals("PETROL", car.getType());
		assertEquals("12/08/2018", car.getAdditionalDetail());
		assertTrue(car.getIsSoldRegistered());
		assertTrue(car.getDescription(), car.getDescription().startsWith("2009 FORD FALCON FG XR6 SEDAN | BUILD DATE: 06/2009 |"));

		Item manual = items.get(1);
		assertEquals("FORD FALCON FG WORKSHOP MANUAL", manual.getTitle());
		// The manual is not a vehicle, yet manufacturer and model are filled, here in upper case,
		// while kilometres stay null.
		assertEquals(Arrays.asList("BOOKS", "HOME & LEISURE"), names(manual.getCategory().getCategoryList()));
		assertEquals(Arrays.asList("DANDENONG SOUTH", "VIC", "AUSTRALIA"), names(manual.getLocation().getLocationList()));
		assertEquals("New", manual.getCondition().getName());
		assertEquals(20.0, manual.getBuynow(), 0);
		assertEquals(20.0, manual.getStartprice(), 0);
		assertEquals(local(2018, 3, 20, 19, 0), manual.getEnds());
		assertTrue(manual.getBidList().isEmpty());
		assertImages(manual, "5023512&s=gl&index=0");
		assertFalse(manual.getIsvehical());
		assertEquals("FORD", manual.getManufacture().getName());
		assertEquals("FALCON", manual.getModel().getName());
		assertNull(manual.getKilometres());
	}

	@Test
	public void aLotPageWithoutBiddingHistoryHasNoBids() throws Exception {
		// Reads the stub page from disk and cuts out the Bidding History block, from its div to
		// the first closing table tag, using a non-greedy dot-all pattern. The page is then parsed
		// with null as the second argument.
		String page = new String(Files.readAllBytes(Paths.get("stubs/sites/www.graysonline.com/lot/0037-5023512")), "UTF-8");
		Item manual = new GraysItemParser(page.replaceAll("(?s)<div title=\"Bidding History\".*?</table>", ""), null).getItem();
		assertEquals("FORD FALCON FG WORKSHOP MANUAL", manual.getTitle());
		assertTrue(manual.getBidList().isEmpty());
	}

	@Test(expected = ParserException.class)
	public void aLotPageWithoutAnItemIdIsAParserException() throws Exception {
		GraysItemsParser parser = new GraysItemsParser();
		parser.setUrl("http://www.graysonline.com/search?keyword=holden+commodore");
		parser.parse();
	}

	@Test
	public void parseOfAStoredItemFetchesTheLotItsIdNames() throws Exception {
		// The first parse is stored. The second parse of the same id merges in the stored row, so
		// its id matches the one in the database.
		itemJpaController.create(GraysItemsParser.parse(item(900375023498L)));
		Item item = GraysItemsParser.parse(item(900375023498L));
		assertEquals("2009 FORD FALCON FG XR6 SEDAN", item.getTitle());
		// the stored record is merged in
		assertEquals(itemJpaController.getItemByEbayId(900375023498L).getId(), item.getId());
		try {
			// This lot id names the lot whose page is missing, so the ParserException wraps the
			// FileNotFoundException from the fetch.
			GraysItemsParser.parse(item(900375023505L));
			fail();
		} catch (ParserException ex) {
			assertTrue(ex.getCause() instanceof FileNotFoundException);
		}
	}

	@Test
	public void parseStopsAtMaxItems() throws Exception {
		// maxItems is static, so the old value is restored in finally for the tests that follow.
		int max = GraysItemsParser.getMaxItems();
		GraysItemsParser.setMaxItems(1);
		try {
			GraysItemsParser parser = new GraysItemsParser();
			parser.setUrl(LISTING);
			assertEquals(1, parser.parse().size());
		} finally {
			GraysItemsParser.setMaxItems(max);
		}
	}

	private static Item item(long id) {
		Item item = new Item();
		item.setEbayitemid(id);
		return item;
	}

	/**
	 * Takes chains of Category or Location only; anything else fails the cast to Location.
	 */
	private static List<String> names(List<?> chain) {
		return chain.stream().map(o -> o instanceof Category ? ((Category) o).getName() : ((Location) o).getName())
				.collect(Collectors.toList());
	}

	/**
	 * The month is 1-based, as in LocalDateTime, and the result is that wall time in the system
	 * default zone, so the expected instant follows the machine's zone.
	 */
	private static Date local(int year, int month, int day, int hour, int minute) {
		return Date.from(LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}

	private static void assertBid(Bid bid, String bidder, double value, String time) {
		assertEquals(bidder, bid.getBidder().getName());
		assertEquals(value, bid.getValue(), 0);
		assertEquals(Date.from(Instant.parse(time)), bid.getTime());
	}

	/**
	 * Each image must have the expected url, and bytes equal to the stub file under stubs/sites
	 * whose name ends with the same query.
	 */
	private static void assertImages(Item item, String... queries) throws Exception {
		assertEquals(queries.length, item.getImageList().size());
		for (int i = 0; i < queries.length; i++) {
			Image image = item.getImageList().get(i);
			assertEquals(IMAGES + queries[i], image.getUrl());
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sites/res1.graysonline.com/handlers/imagehandler.ashx?t=sh&id=" + queries[i])), image.getData());
		}
	}
}
