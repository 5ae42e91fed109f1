/*
 * Runs routes from camel-context.xml one at a time and checks their effects in the database and in
 * the item, alert and error folders under target/test-output. run() starts a route, waits until
 * one exchange from it is done, then stops it, so one test can run several routes in order. Scrape
 * tests check the stored items and their text files. Reconcile tests backdate items with SQL
 * before running the reconcile route. Other tests cover alerts, an error report, and a bid added
 * to a saved page before a second run. The database and all three folders are emptied before each
 * test.
 */
package com.fennetor.osgi.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennetor.TestSupport;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.EbayItemsParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.NotifyBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The routes of camel-context.xml, each started by hand (the test properties keep them from
 * starting) and run once by its timer, against the stand-in sites and the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:META-INF/spring/camel-context.xml")
public class RoutesTest {

	/**
	 * One text file per item, named after its id with ".txt"; tests count these files.
	 */
	private static final File ITEMS = new File("target/test-output/items");
	private static final File ALERTS = new File("target/test-output/alerts");
	private static final File ERRORS = new File("target/test-output/errors");

	@Autowired
	private CamelContext camelContext;

	@Autowired
	private ItemJpaController itemJpaController;

	@Autowired
	private EbayItemsParser ebayItemsParser;

	@Autowired
	private DataSource dataSource;

	@BeforeClass
	public static void startSites() throws Exception {
		TestSupport.startSites();
	}

	@Before
	public void clear() {
		TestSupport.clearDatabase(dataSource);
		for (File dir : new File[] { ITEMS, ALERTS, ERRORS })
			clear(dir);
	}

	private void run(String routeId) throws Exception {
		// The notifier is created before the route starts, so an exchange that finishes at once
		// still counts; whenDone(1) waits for one exchange to complete or fail.
		NotifyBuilder done = new NotifyBuilder(camelContext).fromRoute(routeId).whenDone(1).create();
		camelContext.startRoute(routeId);
		try {
			assertTrue(routeId + " did not finish", done.matches(120, TimeUnit.SECONDS));
		} finally {
			// Stopped in finally so the route's timer cannot fire again during a later test, even
			// after a timeout.
			camelContext.stopRoute(routeId);
		}
	}

	/**
	 * Each listed item is stored and its text written; returns the stored item.
	 */
	private Item assertScraped(long id, String title) throws Exception {
		Item item = itemJpaController.getItemByEbayId(id);
		assertNotNull(item);
		assertEquals(title, item.getTitle());
		// The item's text file must contain a "title: " line with this title.
		assertTrue(new String(Files.readAllBytes(new File(ITEMS, id + ".txt").toPath())).contains("title: " + title));
		return item;
	}

	@Test
	public void ebayScrape() throws Exception {
		run("ebayScrape");
		assertScraped(261734952881L, "FORD FALCON BF XR6 SEDAN AUTO");
		assertScraped(281563847205L, "FORD FALCON XR6 BOOT BADGE BA BF GENUINE");
		// Exactly two files, so nothing else was written.
		assertEquals(2, ITEMS.list().length);
	}

	@Test
	public void graysScrape() throws Exception {
		run("graysScrape");
		assertScraped(900375023498L, "2009 FORD FALCON FG XR6 SEDAN");
		assertScraped(900375023512L, "FORD FALCON FG WORKSHOP MANUAL");
		assertEquals(2, ITEMS.list().length);
	}

	@Test
	public void tradeMeScrape() throws Exception {
		run("tradeMeScrape");
		assertScraped(734512345L, "2008 FORD FALCON XR6");
		assertScraped(735002468L, "HAYNES WORKSHOP MANUAL FORD FALCON BA BF 2002-2008");
		assertEquals(2, ITEMS.list().length);
	}

	/**
	 * Due items are parsed again one a turn and stored, their lastreconciled moves on, and the
	 * loop ends when none is due.
	 */
	private void assertReconciled(String scrape, String reconcile, String source) throws Exception {
		run(scrape);
		// Moving lastreconciled two days back is what makes these items due in this test.
		Date past = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
		// update() returns the number of rows changed, which is the number of items from this
		// source; each must later give one file.
		int due = new JdbcTemplate(dataSource).update("UPDATE item SET lastreconciled = ? WHERE source = ?", past, source);
		assertTrue(due > 0);
		// Emptied so the files counted below come only from the reconcile run.
		clear(ITEMS);
		run(reconcile);
		// No item of the source is left due, so the loop ended.
		assertNull(itemJpaController.getOneNeedsReconciling(source));
		assertEquals(due, ITEMS.list().length);
		// After the clear only this source's items exist; every one must have moved past the
		// backdated time.
		for (Item item : itemJpaController.ExecuteNamedQuery("Item.findAll", 100))
			assertTrue(item.getLastreconciled().after(past));
	}

	private static void clear(File dir) {
		// A folder that does not exist yet yields an empty array. Only files directly inside the
		// folder are deleted.
		for (File file : dir.exists() ? dir.listFiles() : new File[0])
			file.delete();
	}

	@Test
	public void ebayReconcile() throws Exception {
		assertReconciled("ebayScrape", "ebayReconcile", "EBAY");
	}

	@Test
	public void graysReconcile() throws Exception {
		assertReconciled("graysScrape", "graysReconcile", "GRAYS");
	}

	@Test
	public void tradeMeReconcile() throws Exception {
		assertReconciled("tradeMeScrape", "tradeMeReconcile", "TRADEME");
	}

	/**
	 * The Grays car is sold registered: its text goes to the alerts once, and a second run writes
	 * none for it.
	 */
	@Test
	public void alert() throws Exception {
		run("graysScrape");
		assertTrue(new File(ALERTS, "900375023498.txt").exists());
		assertEquals(1, ALERTS.list().length);
		// The stored flag is set after the first alert; the second run must then write no alert.
		assertTrue(itemJpaController.getItemByEbayId(900375023498L).isAlertsent());
		clear(ALERTS);
		run("graysScrape");
		assertEquals(0, ALERTS.list().length);
		// The item folder is not cleared, so the same two text files are still there.
		assertEquals(2, ITEMS.list().length);
	}

	/**
	 * A listing whose item page has no item id: its error report holds the message, the body and
	 * the stack trace, and the run goes on with the next listing.
	 */
	@Test
	public void failureReport() throws Exception {
		String url = ebayItemsParser.getUrl();
		// A Ford Ranger search is placed before the usual URL, separated by '|'. Its listing has
		// no item id and must not stop the run.
		ebayItemsParser.setUrl("http://www.ebay.com/sch/i.html?_nkw=ford+ranger|" + url);
		try {
			run("ebayScrape");
		} finally {
			// The parser is the context's shared bean, so its URL is restored for the other tests.
			ebayItemsParser.setUrl(url);
		}
		assertEquals(1, ERRORS.list().length);
		String report = new String(Files.readAllBytes(ERRORS.listFiles()[0].toPath()));
		// The report starts with the exception class and message, followed by four line breaks
		// before the next part.
		assertTrue(report, report.startsWith("com.fennetor.html.parsers.exceptions.ParserException: ebay item is null\n\n\n\n"));
		assertTrue(report, report.contains("at com.fennetor.html.parsers.EbayItemsParser.parse("));
		// The run went on: the Falcon from the usual search was still stored.
		assertNotNull(itemJpaController.getItemByEbayId(261734952881L));
		// The failing listing gets no item text file.
		assertFalse(new File(ITEMS, "391012345678.txt").exists());
	}

	/**
	 * An item is stored from its page; the page then shows one more bid, by a new bidder, and the
	 * route processes the item again: that bid is stored beside the others, once.
	 */
	private void assertNewBidStored(String scrape, String route, long id, String page, String after, String row, String bidder,
			double value) throws Exception {
		run(scrape);
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String count = "SELECT count(*) FROM bid WHERE itemid = ?";
		int bids = jdbc.queryForObject(count, Integer.class, id);
		// Backdates every item so the next route run processes this one again.
		jdbc.update("UPDATE item SET lastreconciled = ?", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
		Path file = TestSupport.SITES.resolve(page);
		String html = new String(Files.readAllBytes(file));
		// The file on disk is rewritten so the served page shows the new row just after the
		// header. replace() inserts the row after every occurrence of the marker.
		Files.write(file, html.replace(after, after + row).getBytes());
		try {
			run(route);
		} finally {
			// The saved page is put back in finally, so other tests read it unchanged.
			Files.write(file, html.getBytes());
		}
		// The count rises by exactly one, so the bids already stored were not stored again.
		assertEquals(bids + 1, (int) jdbc.queryForObject(count, Integer.class, id));
		// The added bid is the highest value, so max(value) must equal it.
		assertEquals(value, jdbc.queryForObject("SELECT max(value) FROM bid WHERE itemid = ?", Double.class, id), 0);
		// Joined on bidder name: the new bidder has exactly one bid.
		assertEquals(1, (int) jdbc.queryForObject("SELECT count(*) FROM bid b JOIN bidder d ON d.id = b.bidderid WHERE b.itemid = ? AND d.name = ?",
				Integer.class, id, bidder));
	}

	@Test
	public void ebayNewBid() throws Exception {
		// The scrape route is run a second time here; the bid history lives on the offer.ebay.com
		// host.
		assertNewBidStored("ebayScrape", "ebayScrape", 261734952881L,
				"offer.ebay.com/ws/eBayISAPI.dll?ViewBids&item=261734952881&rt=nc&showauto=true",
				"<tr><th>Bidder</th><th>Bid Amount</th><th>Bid Time</th></tr>",
				"<tr><td class=\"onheadNav\"><a href=\"http://offer.ebay.com/ws/eBayISAPI.dll?ViewBidsLogin&amp;item=261734952881&amp;aid=n***w&amp;rt=nc\" class=\"findresulttitle\">n***w</a> ( <a href=\"http://feedback.ebay.com/ws/eBayISAPI.dll?ViewFeedback2&amp;item=261734952881&amp;aid=n***w\" id=\"feedBackScoreDiv3\">7</a> )</td>"
						+ "<td class=\"contentValueFont\">AU $5,900.00</td><td class=\"contentValueFont\"><span>Jan-18-15</span> <span class=\"titleValueFont\">10:00:00 PST</span></td></tr>",
				"n***w", 5900);
	}

	@Test
	public void graysNewBid() throws Exception {
		assertNewBidStored("graysScrape", "graysReconcile", 900375023498L, "www.graysonline.com/lot/0037-5023498", "<tbody>",
				"<tr><th>newbidder_qld</th><td>16/03/2018 09.30.00 AM AEDT</td><td>$9,500.00</td><td>1</td><td>Winning</td></tr>",
				"newbidder_qld", 9500);
	}

	@Test
	public void tradeMeNewBid() throws Exception {
		assertNewBidStored("tradeMeScrape", "tradeMeReconcile", 734512345L, "www.trademe.co.nz/734512345",
				"<tr><th>Bid</th><th>Date</th><th>Time</th><th>Bidder</th></tr>",
				"<tr><td>$5,400</td><td>18 Jul</td><td>9:15 am</td><td><a id=\"MemberLink\" href=\"/Members/Listings.aspx?member=9988776\">kiwi_bidder</a> (<a id=\"RatingLink\" href=\"/Members/Feedback.aspx?member=9988776\">3</a>)</td></tr>",
				"kiwi_bidder", 5400);
	}
}
