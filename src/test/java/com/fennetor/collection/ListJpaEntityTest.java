/*
 * Checks ListJpaEntity and ListJpaBid on small lists of images and bids, comparing each list's
 * url:id string so every assertion fixes both the order and the ids the list methods leave.
 */
package com.fennetor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.JpaEntity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ListJpaEntityTest {

	private static final Item ITEM = new Item(1);

	private static Image image(Integer id, String url) {
		Image image = new Image(id);
		image.setUrl(url);
		return image;
	}

	/** url:id of each image, in list order */
	private static String show(List<?> images) {
		return images.stream().map(i -> ((Image) i).getUrl() + ":" + ((Image) i).getId()).collect(Collectors.joining(" "));
	}

	private static Bid bid(String bidder, double value) {
		Bid bid = new Bid(bidder);
		bid.setItem(ITEM);
		bid.setTime(new Date(0));
		bid.setValue(value);
		return bid;
	}

	@Test
	public void getMaxIdTakesTheGreatestIdAndForBidsTheGreatestValue() {
		// With ids 3, 10, 10 and 7, the first image with id 10, b, wins over c; a list built from
		// null gives null.
		assertEquals("b:10", show(Arrays.asList(new ListJpaEntity<>(
				Arrays.asList(image(3, "a"), image(10, "b"), image(10, "c"), image(7, "d"))).getMaxId())));
		assertNull(new ListJpaEntity<Image>(null).getMaxId());

		ListJpaBid bids = new ListJpaBid();
		// B and C tie at 7.5, and the earlier one, B, is returned.
		bids.addAll(Arrays.asList(bid("A", 5), bid("B", 7.5), bid("C", 7.5), bid("D", 1)));
		assertEquals("B", bids.getMaxId().getBidder().getName());
		assertNull(new ListJpaBid().getMaxId());
	}

	@Test
	public void mergeEntityReplacesTheFirstMatchUnlessForcedNew() {
		ListJpaEntity<Image> list = new ListJpaEntity<>(Arrays.asList(image(1, "a"), image(2, "b"), image(3, "a")));
		// The id-less a takes the place of the first a (id 1), which is removed, and is appended
		// at the end; a:3 is untouched.
		list.mergeEntity(image(null, "a"));
		assertEquals("b:2 a:3 a:null", show(list));

		Image forced = image(null, "b");
		forced.setForceNew(true);
		// With forceNew set, this b is appended even though b:2 matches it.
		list.mergeEntity(forced);
		assertEquals("b:2 a:3 a:null b:null", show(list));
	}

	@Test
	public void mergeEntitiesKeepsTheStoredIdAndFillsImagesFromTheStoredOne() {
		Item item = new Item(1);
		item.setEbayitemid(100L);
		Image stored = new Image(item, "a", new byte[] { 1 });
		stored.setId(1);
		ListJpaEntity<Image> list = new ListJpaEntity<>(Arrays.asList(stored, image(2, "b")));

		Image incoming = image(null, "a");
		list.mergeEntities(Arrays.asList(incoming, image(null, "c"), image(9, "c")));
		// the second "c" matches the first, added in this call, and takes its (null) id
		assertEquals("b:2 a:1 c:null", show(list));
		// The incoming object is kept, taking the stored id 1 and the very data array, item and
		// item id of the stored image.
		assertSame(incoming, list.get(1));
		assertSame(stored.getData(), incoming.getData());
		assertSame(item, incoming.getItem());
		assertEquals(Long.valueOf(100), incoming.getItemid());
	}

	@Test
	public void getNewEntitiesAndIsValid() {
		Item item = new Item(1);
		item.setEbayitemid(100L);
		ListJpaEntity<Image> list = new ListJpaEntity<>(Arrays.asList(new Image(item, "a", new byte[0]), null));
		// Only the given images whose url is not in the list come back, c and d, each with its own
		// id.
		assertEquals("c:null d:5", show(list.getNewEntities(Arrays.<JpaEntity>asList(image(7, "a"), image(null, "c"), image(5, "d")))));

		// The list is valid while it holds an image built with an item and data; adding one built
		// from just an id and url makes it invalid.
		assertTrue(list.isValid());
		list.add(image(3, "e"));
		assertFalse(list.isValid());
	}
}
