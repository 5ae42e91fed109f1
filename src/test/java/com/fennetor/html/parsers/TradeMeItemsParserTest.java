/*
 * Tests the TradeMe scrape against saved TradeMe pages, which startSites serves once per class;
 * the database is emptied before each test. parse() with a search URL reads the listing page,
 * follows each listing to its item page and returns one Item per page it can read, so two of the
 * three listings come back. A single listing fragment can also be parsed directly, and
 * TradeMeItemParser is run on an edited copy of the car page. Every parser shares the static
 * max-items limit, so the test that lowers it puts the old value back in a finally block.
 */
package com.fennetor.html.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennetor.TestSupport;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * The TradeMe scrape against the pages of stubs/sites/www.trademe.co.nz: the listing page names a
 * car (734512345), a listing whose page is gone (734598761) and a book (735002468).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class TradeMeItemsParserTest {

	/**
	 * Fixed search URL. Its listing page comes from the saved site pages, not the live site.
	 */
	private static final String URL = "http://www.trademe.co.nz/Browse/SearchResults.aspx?searchString=ford+falcon";
	/**
	 * Prefix from which each expected image URL is built.
	 */
	private static final String IMAGES = "http://trademe.tmcdn.co.nz/photoserver/full/";

	@Autowired
	private ItemJpaController itemJpaController;

	@Autowired
	private DataSource dataSource;

	@BeforeClass
	public static void startSites() throws Exception {
		TestSupport.startSites();
	}

	/**
	 * Each test starts on an empty database, so nothing stored by an earlier test is there.
	 */
	@Before
	public void clearDatabase() {
		TestSupport.clearDatabase(dataSource);
	}

	@Test
	public void parseReadsTheListedItems() throws Exception {
		TradeMeItemsParser parser = new TradeMeItemsParser();
		// The parser is created with new rather than by Spring, so the controller has to be handed
		// in by this setter.
		parser.setItemJpaController(itemJpaController);
		parser.setUrl(URL);
		// Taken before parse(), so the book's relative end time lies at or just after now plus its
		// offset.
		long now = System.currentTimeMillis();
		List<Item> items = parser.parse();
		// Three listings but two items, because the listing whose page is gone yields none.
		assertEquals(2, items.size());

		Item car = items.get(0);
		assertEquals(Long.valueOf(734512345), car.getEbayitemid());
		assertEquals("TRADEME", car.getSource());
		assertEquals("http://www.trademe.co.nz/734512345", car.getUrl());
		assertEquals("2008 FORD FALCON XR6", car.getTitle());
		// Category and location print from the deepest level up to the root, each followed by ",
		// ".
		assertEquals("FALCON, FORD, CARS, MOTORS, HOME, ", car.getCategory().toString());
		assertEquals("HAMILTON, WAIKATO, ", car.getLocation().toString());
		assertEquals("N/A", car.getCondition().getName());
		assertEquals(Double.valueOf(5100), car.getStartprice());
		assertEquals(Double.valueOf(14990), car.getBuynow());
		// "Sat 19 Jul, 8:30 pm" and the bid times fall in the current year
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The page gives no year, so the expected time is built for the current year and parsed in
		// the default time zone.
		assertEquals(date(year + "-07-19 20:30"), car.getEnds());
		assertTrue(car.isReservemet());
		assertTrue(car.getDescription().contains("one owner"));
		// Bids are newest first, in the bids() format; %1$s puts the same year into all three.
		assertEquals(String.format("[petrolhead_nz 45 5100.0 %1$s-07-17 19:45, aucklander77 12 4800.0 %1$s-07-16 10:05, "
				+ "petrolhead_nz 45 4500.0 %1$s-07-15 21:12]", year), bids(car));
		assertEquals("[" + IMAGES + "301234567.jpg, " + IMAGES + "301234568.jpg]", images(car));
		assertEquals("ford", car.getManufacture().getName());
		assertEquals("falcon", car.getModel().getName());
		assertEquals(Integer.valueOf(2008), car.getDateofmanufacture());
		assertEquals(Integer.valueOf(85000), car.getKilometres());
		assertEquals(Integer.valueOf(4000), car.getEngine());
		assertEquals(Integer.valueOf(6), car.getGears());
		assertEquals("Automatic", car.getDrivetype());
		assertEquals("Petrol", car.getType());
		assertEquals("Silver", car.getColour());
		// The tab and the newline from the page are kept in the text.
		assertEquals("Registration expires:\tAug 2014\nWOF expires:Oct 2014", car.getAdditionalDetail());

		Item book = items.get(1);
		assertEquals(Long.valueOf(735002468), book.getEbayitemid());
		assertEquals("HAYNES WORKSHOP MANUAL FORD FALCON BA BF 2002-2008", book.getTitle());
		assertEquals("TRANSPORT, NON-FICTION, BOOKS, HOME, ", book.getCategory().toString());
		assertEquals("CHRISTCHURCH CITY, CANTERBURY, ", book.getLocation().toString());
		assertEquals(Double.valueOf(150), book.getStartprice());
		// no buy-now box: the "Buy Now for " text of the button
		assertEquals(Double.valueOf(180), book.getBuynow());
		// "in 5 hrs 10 mins" is counted from now
		assertEquals(310 * 60000, book.getEnds().getTime() - now, 60000);
		assertFalse(book.isReservemet());
		assertEquals("[]", bids(book));
		assertEquals("[" + IMAGES + "301298765.jpg]", images(book));
		// A listing that is not a car leaves all the car fields null.
		assertNull(book.getManufacture());
		assertNull(book.getModel());
		assertNull(book.getDateofmanufacture());
		assertNull(book.getKilometres());
	}

	@Test
	public void parseTakesTheAuctionIdFromTheListingLink() throws Exception {
		// a listing fragment as TradeMeItemsProcessor passes it: lower-cased, cut after the marker
		Item item = new TradeMeItemsParser().parse("listingcard_3_titlelink\" href=\"/books/non-fiction/transport/auction-735002468.htm\"");
		// The id comes from the auction-735002468 part of the href.
		assertEquals(Long.valueOf(735002468), item.getEbayitemid());
		assertEquals("HAYNES WORKSHOP MANUAL FORD FALCON BA BF 2002-2008", item.getTitle());
		// a withdrawn listing: its page has no canonical link, so no item id
		try {
			new TradeMeItemsParser().parse("listingcard_4_titlelink\" href=\"/motors/used-cars/ford/falcon/auction-735119032.htm\"");
			fail("a page without an item id");
		} catch (ParserException ex) {
			// Only the cause's type is checked: the thrown ParserException wraps another
			// ParserException.
			assertTrue(ex.getCause() instanceof ParserException);
		}
	}

	@Test
	public void aBidTableWithACellOverItsRowsKeepsTheBids() throws Exception {
		// The saved car page is read straight from disk, with no server involved.
		String page = new String(Files.readAllBytes(Paths.get("stubs/sites/www.trademe.co.nz/734512345")), "UTF-8");
		// An extra summary row with colspan 4 is added before the final table close. \s* lets
		// whitespace sit between </table> and </body>. All three real bid rows must still be read.
		Item car = new TradeMeItemParser(page.replaceFirst("</table>\\s*</body>", "<tr><td colspan=\"4\">3 bids</td></tr></table></body>"),
				itemJpaController).getItem();
		assertEquals(3, car.getBidList().size());
	}

	@Test
	public void parseStopsAtMaxItems() throws Exception {
		// maxItems is static and shared, so it is saved here and restored in finally even if an
		// assertion fails.
		int maxItems = TradeMeItemsParser.getMaxItems();
		TradeMeItemsParser.setMaxItems(1);
		try {
			TradeMeItemsParser parser = new TradeMeItemsParser();
			parser.setUrl(URL);
			List<Item> items = parser.parse();
			assertEquals(1, items.size());
			// With a limit of 1 only the first listing, the car, is returned.
			assertEquals(Long.valueOf(734512345), items.get(0).getEbayitemid());
		} finally {
			TradeMeItemsParser.setMaxItems(maxItems);
		}
	}

	/**
	 * 24-hour pattern, parsed in the JVM's default time zone.
	 */
	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static String bids(Item item) {
		List<String> list = new ArrayList<>();
		for (Bid bid : item.getBidList())
			list.add(String.format("%s %s %s %tF %<tR", bid.getBidder().getName(), bid.getBidder().getRating(), bid.getValue(), bid.getTime()));
		return list.toString();
	}

	private static String images(Item item) {
		List<String> list = new ArrayList<>();
		for (Image image : item.getImageList())
			list.add(image.isValid() ? image.getUrl() : "invalid " + image.getUrl());
		return list.toString();
	}
}
