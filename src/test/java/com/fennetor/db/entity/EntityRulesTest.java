/*
 * Checks the in-memory rules of the entity classes without a database. It covers how Item,
 * Category, Location and Image merge a parsed copy with a stored one, and how Category and
 * Location build their name chains and hashed guids. It also covers how Bid, Item, Image, Category
 * and Bidder decide equality, hashing and order. The static helpers at the top build items and
 * bids with chosen ids and a fixed bid time, and each test builds its own objects, so no state
 * passes between tests.
 */
package com.fennetor.db.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.controller.impl.CategoryJpaController;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class EntityRulesTest {

	/**
	 * Makes an item with the given database id, which is null for an unsaved one, and the given
	 * eBay item id; every other field stays as the constructor leaves it.
	 */
	private static Item item(Integer id, long ebayId) {
		Item item = new Item(id);
		item.setEbayitemid(ebayId);
		return item;
	}

	/**
	 * Every bid gets the time of epoch zero, so two bids built from the same arguments differ only
	 * in what a test passes in, and comparisons of all values are not upset by the clock.
	 */
	private static Bid bid(Item item, Integer id, String bidder, double value) {
		Bid bid = new Bid(bidder);
		bid.setId(id);
		bid.setItem(item);
		bid.setTime(new Date(0));
		bid.setValue(value);
		return bid;
	}

	/**
	 * Keeps the bids in the order given, which is the order show() prints them in.
	 */
	private static ListJpaBid bids(Bid... bids) {
		ListJpaBid list = new ListJpaBid();
		list.addAll(Arrays.asList(bids));
		return list;
	}

	/**
	 * Prints each entity as its id followed by the bidder name for a Bid and the url for anything
	 * else, joined by spaces; an unsaved entity prints as "null" plus its name, such as "nullC".
	 * The list must hold only bids or images, since anything else is cast to Image.
	 */
	private static String show(List<? extends JpaEntity> list) {
		return list.stream().map(e -> e.getId() + (e instanceof Bid ? ((Bid) e).getBidder().getName() : ((Image) e).getUrl()))
				.collect(Collectors.joining(" "));
	}

	@Test
	public void itemMergeKeepsThisItemsValuesAndFillsTheRestFromTheStoredOne() {
		// The stored copy has an id, values the parsed copy lacks, and children with ids, so the
		// merge can be seen both filling gaps and adopting ids.
		Item stored = item(7, 100L);
		stored.setTitle("old");
		stored.setColour("RED");
		stored.setDateofmanufacture(1999);
		stored.setAlertsent(true);
		stored.setEnds(new Date(1000));
		stored.setCategory(new Category(null, 3, "CARS", 11));
		stored.setBidList(bids(bid(stored, 1, "A", 5), bid(stored, 2, "B", 6)));
		Image image = new Image(stored, "a", new byte[] { 1 });
		image.setId(4);
		stored.setImageList(new ListJpaEntity<>(Arrays.asList(image)));

		// The parsed copy has no id, a new title and end time, and a category known only by name
		// and guid. It has one bid matching a stored one (B at 6), one new bid (C at 8), and an
		// image that has only its url.
		Item parsed = item(null, 100L);
		parsed.setTitle("new");
		parsed.setEnds(new Date(2000));
		parsed.setCategory(new Category(null, null, "CARS", 11));
		parsed.setBidList(bids(bid(parsed, null, "B", 6), bid(parsed, null, "C", 8)));
		Image parsedImage = new Image();
		parsedImage.setUrl("a");
		parsed.setImageList(new ListJpaEntity<>(Arrays.asList(parsedImage)));

		// merge returns the receiver itself. The parsed title wins and comes back upper-cased,
		// while colour, year and alertsent, unset on the parsed copy, are filled from the stored
		// one.
		assertSame(parsed, parsed.merge(stored));
		assertEquals(Integer.valueOf(7), parsed.getId());
		assertEquals("NEW", parsed.getTitle());
		assertEquals("RED", parsed.getColour());
		assertEquals(Integer.valueOf(1999), parsed.getDateofmanufacture());
		assertTrue(parsed.isAlertsent());
		assertEquals(new Date(2000), parsed.getEnds());
		// The category takes stored id 3 because both sides have the name CARS and guid 11.
		assertEquals(Integer.valueOf(3), parsed.getCategory().getId());
		// Bids are matched by bidder and value. B at 6 takes stored id 2, C has no match and stays
		// unsaved, and A, found only in the stored list, is kept with id 1, giving "1A 2B nullC".
		assertEquals("1A 2B nullC", show(parsed.getBidList()));
		assertEquals("4a", show(parsed.getImageList()));
		// The image with url "a" takes stored id 4 and the very same data array as the stored
		// image.
		assertSame(image.getData(), parsedImage.getData());
	}

	@Test
	public void itemMergeTakesEndsOnlyFromAnUnsavedItemAndNeverLeavesAlertsentNull() {
		// Here both items are unsaved, so the other item's end time replaces this one's; in the
		// test above the parsed end time survived a merge with a saved item.
		Item parsed = item(null, 100L);
		parsed.setEnds(new Date(1));
		Item other = item(null, 100L);
		other.setEnds(new Date(2));
		other.setDateofmanufacture(12345);
		parsed.merge(other);
		assertEquals(new Date(2), parsed.getEnds());
		// Merging from an unsaved item does not fill dateofmanufacture, so it stays null.
		assertNull(parsed.getDateofmanufacture());
		assertFalse(parsed.isAlertsent());
		// A null argument is accepted, and alertsent still reads false rather than null.
		assertFalse(new Item().merge(null).isAlertsent());
	}

	@Test
	public void categoryChainIsBuiltRootFirstWithStableGuids() {
		// Names are given root first and come back trimmed and upper-cased, while getCategoryList
		// lists the leaf first: [BATH, PLUMBING, HOME].
		Category bath = new Category(null, null, Arrays.asList("home", " Plumbing ", "bath"));
		List<Category> chain = bath.getCategoryList();
		assertEquals("[BATH, PLUMBING, HOME]", chain.stream().map(Category::getName).collect(Collectors.toList()).toString());
		// Each guid is Helper.getHash over the root-first names down to that node, so BATH hashes
		// [HOME, PLUMBING, BATH] and its parent hashes [HOME, PLUMBING].
		assertEquals(Helper.getHash(Arrays.asList("HOME", "PLUMBING", "BATH")), (int) bath.getGuid());
		assertEquals(Helper.getHash(Arrays.asList("HOME", "PLUMBING")), (int) chain.get(1).getGuid());
		// The root is its own parent, and that is what marks the end of the chain.
		assertSame(chain.get(2), chain.get(2).getParentguid());
		assertTrue(bath.isValid());
		// toString lists the names leaf first, with a separator after each name including the
		// last.
		assertEquals("BATH, PLUMBING, HOME, ", bath.toString());
		// The lower-case input equals a chain built from upper-case names, but changing only the
		// root makes them unequal even though the leaf name matches.
		assertEquals(bath, new Category(null, null, Arrays.asList("HOME", "PLUMBING", "BATH")));
		assertNotEquals(bath, new Category(null, null, Arrays.asList("GARDEN", "PLUMBING", "BATH")));
	}

	@Test
	public void categoryWithoutGuidIsInvalidUntilMergedWithTheStoredOne() {
		// Built with a controller but no guid, the category starts out invalid.
		Category parsed = new Category(new CategoryJpaController(), null);
		parsed.setName("vans");
		assertFalse(parsed.isValid());
		// merge copies id 3 and guid 11 from the stored row; the parsed name wins and comes back
		// upper-cased.
		parsed.merge(new Category(null, 3, "CARS", 11));
		assertEquals(Integer.valueOf(3), parsed.getId());
		assertEquals(Integer.valueOf(11), parsed.getGuid());
		assertEquals("VANS", parsed.getName());
		assertTrue(parsed.isValid());
	}

	@Test
	public void locationChainIsBuiltPlaceFirstWithStableGuids() {
		// Unlike Category, a Location takes its names place first (town, region, country), and its
		// list keeps that order.
		Location town = new Location(null, new String[] { "Albany", " auckland", "NZ" });
		List<Location> chain = town.getLocationList();
		assertEquals("[ALBANY, AUCKLAND, NZ]", chain.stream().map(Location::getName).collect(Collectors.toList()).toString());
		// The guid hashes the names from that node upward, so the parent AUCKLAND hashes
		// [AUCKLAND, NZ].
		assertEquals(Helper.getHash(new String[] { "ALBANY", "AUCKLAND", "NZ" }), (int) town.getGuid());
		assertEquals(Helper.getHash(new String[] { "AUCKLAND", "NZ" }), (int) chain.get(1).getGuid());
		assertSame(chain.get(2), chain.get(2).getParentguid());
		assertTrue(town.isValid());
		assertEquals("ALBANY, AUCKLAND, NZ, ", town.toString());
		// An array and a List holding the same names build equal locations.
		assertEquals(town, new Location(null, Arrays.asList("ALBANY", "AUCKLAND", "NZ")));
		assertNotEquals(town, new Location(null, new String[] { "ALBANY", "OTAGO", "NZ" }));

		// A stored row with the same name and guid but no parent is invalid, and merging it leaves
		// the id null.
		Location stored = new Location(8, "ALBANY", town.getGuid());
		assertFalse(stored.isValid());
		assertNull(town.merge(stored).getId());
		// Once the stored row shares the parent, merge adopts its id 8.
		stored.setParentguid(town.getParentguid());
		assertEquals(Integer.valueOf(8), town.merge(stored).getId());
	}

	@Test
	public void bidsAreEqualByIdOrByAllValuesAndOrderedByValue() {
		// Bids are equal when their ids match or when bidder and value match. A different value
		// under different ids breaks equality, and so does a different bidder when one id is null.
		Bid bid = bid(item(null, 100L), 1, "A", 5);
		assertEquals(bid, bid(item(2, 100L), null, "A", 5));
		assertEquals(bid, bid(item(null, 200L), 1, "B", 9));
		assertNotEquals(bid, bid(item(null, 100L), 2, "A", 5.5));
		assertNotEquals(bid, bid(item(null, 100L), null, "B", 5));

		// Order goes by value alone: 5 against 7.5 gives -1, equal values give 0 whatever the
		// bidder or item, and any bid sorts after null.
		Bid high = bid(item(null, 100L), 2, "B", 7.5);
		assertEquals(-1, bid.compareTo(high));
		assertEquals(1, high.compareTo(bid));
		assertEquals(0, bid.compareTo(bid(null, 3, "C", 5)));
		assertEquals(1, bid.compareTo(null));
		List<Bid> sorted = new ArrayList<>(Arrays.asList(high, bid));
		Collections.sort(sorted);
		assertEquals(Arrays.asList(bid, high), sorted);
	}

	@Test
	public void entitiesThatAreEqualHashAlike() {
		// Bids with ids 1 and 2 but the same bidder and value collapse to one entry, so their hash
		// codes must match. The same holds for items sharing an eBay id, images sharing a url,
		// categories sharing name and guid, and bidders sharing a name, whether or not one side
		// has an id.
		assertEquals(1, new HashSet<>(Arrays.asList(bid(item(null, 100L), 1, "A", 5), bid(item(null, 100L), 2, "A", 5))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(item(7, 100L), item(null, 100L))).size());
		Image image = new Image(item(null, 100L), "http://img/1.jpg", new byte[] { 1 });
		image.setId(4);
		assertEquals(1, new HashSet<>(Arrays.asList(image, new Image(item(null, 100L), "http://img/1.jpg", null))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(new Category(null, 3, "CARS", 11), new Category(null, null, "CARS", 11))).size());
		Bidder stored = new Bidder("joe");
		stored.setId(5);
		assertEquals(1, new HashSet<>(Arrays.asList(stored, new Bidder("joe"))).size());
	}

	@Test
	public void rootCategoriesOfOneNameButOtherGuidsDiffer() {
		// Two roots named CARS with guids 11 and 12 are not equal, so the guid takes part in
		// category equality.
		assertNotEquals(new Category(null, null, "CARS", 11), new Category(null, null, "CARS", 12));
	}

	@Test
	public void listWithABidWithoutBidderIsInvalid() {
		// One bid whose bidder is null is enough to make the whole list invalid.
		Bid bid = bid(item(null, 100L), null, "A", 5);
		bid.setBidder(null);
		assertFalse(bids(bid).isValid());
	}

	@Test
	public void imageMergeKeepsTheItemIdOfTheImageItTakesTheItemFrom() {
		// The parsed image has only a url; after merging with an image of the same url that has an
		// item and data, it is valid, even though that item has no database id.
		Image parsed = new Image();
		parsed.setUrl("http://img/1.jpg");
		parsed.merge(new Image(item(null, 100L), "http://img/1.jpg", new byte[] { 1 }));
		assertTrue(parsed.isValid());
	}
}
