/*
 * Turns listing search pages into Item objects. pullUrl fetches the page HTML for each URL in url.
 * parse() splits that HTML into fragments that begin at listing_start and reads an id from each
 * fragment's listingid attribute. It then fetches the detail page for that id by putting the id
 * into baseUrl, and TradeMeItemParser builds the Item. The markers, the item cap, the injected
 * ItemJpaController and the shared parser instance are all static, so every instance and the
 * static parse(Item) use the same values. As a Camel Processor, the class puts the pulled page
 * list on the out message.
 */
package com.fennetor.html.parsers;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;
import com.fennetor.utils.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TradeMeItemsParser extends ItemsParser implements CamelContextAware, Processor {

    /**
     * Marker that starts each listing fragment. Helper.split receives it with ">" as the end
     * marker, so a fragment runs from this anchor to the end of its opening tag.
     */
    public static String listing_start = "<a id=\"ListView_";
    
    /**
     * Name of the attribute that HtmlParser reads from a fragment; its value carries the listing
     * number.
     */
    private static String listingid = "href";
	/**
	 * Items built by the last parse() call; each call replaces this list.
	 */
	private List<Item> items = null;
	/**
	 * Page HTML to split; when this is null, parse() fills it by calling pullUrl.
	 */
	private List<String> html = null;
	/**
	 * "<id>" is replaced by the listing number, so id 123 gives the base address followed by
	 * "/123".
	 */
	protected static String baseUrl = "http://www.trademe.co.nz/<id>";
	/**
	 * May hold several URLs joined by "|"; pullUrl fetches each one in turn.
	 */
	protected String url = null;
	protected CamelContext cc = null;
	private final static Logger LOG = LoggerFactory.getLogger(TradeMeItemsParser.class);
	/**
	 * Cap on the number of valid items kept by one parse() call.
	 */
	private static int maxItems = 10;

	public static String getListing_start() {
		return listing_start;
	}

	public static void setListing_start(String aListing_start) {
		listing_start = aListing_start;
	}

	public static String getListingid() {
		return listingid;
	}

	public static void setListingid(String alistingid) {
		listingid = alistingid;
	}

	public static int getMaxItems() {
		return maxItems;
	}

	public static void setMaxItems(int aMaxItems) {
		maxItems = aMaxItems;
	}

	/**
	 * Holds the instance that was built last; the public constructor overwrites it, and getParse
	 * reuses it.
	 */
	private static TradeMeItemsParser parser = null;
	public TradeMeItemsParser() throws ParserException {
		parser = this;
	}

	/**
	 * Returns the one shared instance and swaps in new HTML, so callers that hold the old
	 * reference see the change too.
	 */
	public static TradeMeItemsParser getParse(List<String> html) throws ParserException {
		if(parser == null)
			parser = new TradeMeItemsParser(html);
		else
			parser.html = html;
		return parser;
	}

	private TradeMeItemsParser(List<String> html) throws ParserException {
		this.html = html;
	}
	
	/**
	 * Static, so the static parse(Item) and every instance use the controller that was injected
	 * last.
	 */
	private static ItemJpaController itemJpaController;

	public ItemJpaController getItemJpaController() {
		return itemJpaController;
	}
	@Autowired
	public void setItemJpaController(ItemJpaController aItemJpaController) {
		itemJpaController = aItemJpaController;
		LOG.info(String.format("###itemJpaController has been injected: %s", itemJpaController == null));
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String aUrl) {
        url = aUrl;
    }

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> aItems) {
		items = aItems;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public void setBaseUrl(String aBaseUrl) {
	}

	/**
	 * Fetches the item's stored listing number again and rebuilds the item from the fresh page.
	 * FileNotFoundException is an IOException, so a page that is not found reaches callers as a
	 * ParserException whose cause is FileNotFoundException.
	 */
	public static Item parse(Item item) throws ParserException, FileNotFoundException {
		try {
			return new TradeMeItemParser(Helper.getHttpPage(baseUrl.replace("<id>", String.valueOf(item.getEbayitemid()))), 
				itemJpaController).getItem();
		} catch (IOException ex) {
			throw new ParserException(ex);
		} catch (InterruptedException ex) {
			throw new ParserException(ex);
		}

	}
	@Override
	public List<String> pullUrl() throws ParserException {
		List<String> list = new ArrayList<String>();
		if(url == null)
			throw new ParserException("URL has not been set");
		try {
			// The "|" is escaped because split takes a regex. A bare "|" would match the empty
			// string and split between every character.
			for (String _url : url.split("\\|")) {
				LOG.info(String.format("Pulling %s", _url));
				String html = Helper.getHttpPage(_url);
				if(html != null && !html.isEmpty()) {
					LOG.info(String.format("Added %s bytes", html.length()));
					list.add(html);
				} else
					LOG.error(String.format("Pulling URL %s returned null or empty", _url));
			}
			return list;
		} catch (IOException ex) {
			throw new ParserException(ex);
		} catch (InterruptedException ex) {
			throw new ParserException(ex);
		}
	}
	
	/**
	 * Builds an exchange bound to the stored CamelContext and puts obj on its out message;
	 * setCamelContext should run first.
	 */
	public Exchange intitExchange(Object obj) {
		Exchange exchange = new DefaultExchange(cc);
		exchange.getOut().setBody(obj);
		return exchange;
	}

	/**
	 * Reads the listing link from a single fragment. For a value like "listing-12345", itemids is
	 * ["listing","12345"], and Helper.getLong("12345") fills the URL. A null page yields a null
	 * item.
	 */
	public Item parse(String aHtml) throws ParserException, FileNotFoundException {
		Item item = null;
		String number = new HtmlParser(aHtml).getPropertyValue(listingid);
		if(number != null) {
			// the auction id is the last '-' separated part of the link
			String[] itemids = number.split("-");
			try {
				String page = Helper.getHttpPage(baseUrl.replace("<id>", Helper.getLong(itemids[itemids.length-1]).toString()));
				if(page != null)
					item = new TradeMeItemParser(page, itemJpaController).getItem();
			} catch (FileNotFoundException ex) {
				// Rethrown unwrapped because the Exception catch below would otherwise wrap it;
				// parse() relies on the bare FileNotFoundException to skip just this listing.
				throw ex;
			} catch (Exception ex) {
				throw new ParserException(ex);
			}

		} else {
			// A fragment without the attribute throws a ParserException. parse() catches only
			// FileNotFoundException, so this ends the whole loop.
			LOG.error(String.format("Cannot get trademe auction id from %s", aHtml));
			throw new ParserException(String.format("Cannot get trademe auction id from %s", aHtml));
		}
		return item;
	}

	public List<Item> parse() throws ParserException, FileNotFoundException {
		
		if(html == null)
			html = pullUrl();
		items = new ArrayList<Item>();
		
		// Each fragment starts at listing_start and stops at the first ">" after it.
		List<String> lines = Helper.split(html, listing_start, ">");
		LOG.info(String.format("Found %s trademe items", lines.size()));
		// Starts at 1 and grows only when a valid item is added. With maxItems 10, adding the 10th
		// item makes it 11, and the check below ends the loop.
		int countitems = 1;

		for (String line : lines) {
			try {
				// Fragments that carry no link are passed over without counting.
				if(!line.contains("href="))
					continue;
				Item item = parse(line);
				if(item.isValid()) {
					items.add(item);
					LOG.info(String.format("Loaded %s item out of %s", countitems++, lines.size()));
					LOG.info(item.toString());
				}
				if(countitems > maxItems)
					break;
			} catch (FileNotFoundException ex) {
			}
		}

		return items;
		
	}


	/**
	 * Pulls the pages and wraps the list in a new exchange.
	 */
	public Exchange intitRoute() throws ParserException {
        return intitExchange(pullUrl());
    }

    @Override
    public void setCamelContext(CamelContext ctx) {
        cc = ctx;
    }

    @Override
    public CamelContext getCamelContext() {
        return cc;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        if(exchange == null) {
            LOG.info("Exchange is null. Creating new");
            exchange = intitExchange(pullUrl());
            LOG.info("Created new");
        } else {
            // The pulled page list becomes the out body for the next step of the route.
            exchange.getOut().setBody(pullUrl());
            LOG.info("setOut message");
        }
    }
	@Override
	public List<String> getItemsId(String html) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
