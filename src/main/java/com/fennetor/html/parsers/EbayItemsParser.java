/*
 * Drives the scrape of eBay search pages. pullUrl fetches each '|'-separated URL, parse() cuts
 * every page into listing fragments starting at the listing marker, and each fragment's listingid
 * value becomes an item-page URL that EbayItemParser reads. Parsing stops once maxItems valid
 * items are kept. The base URL, markers, item limit, JPA controller and the singleton returned by
 * getParse are static, so all instances share them. As a Camel Processor it places the pulled
 * pages in an exchange's out message.
 */
package com.fennetor.html.parsers;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;
import com.fennetor.utils.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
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

public class EbayItemsParser extends ItemsParser implements CamelContextAware, Processor{
		//Parser parameters

	public static String listing_start="<li id=\"item";
	private static String listingid = "listingid";
	private List<Item> items = null;
	private List<String> html = null;

	/**
	 * Item-page template; "<id>" is replaced with the item id here and in EbayItemParser, and
	 * setBaseUrl changes it for every user.
	 */
	protected static String baseUrl = "http://www.ebay.com/itm/<id>?orig_cvip=true";
	protected String url = null;

	public static String getListing_start() {
		return listing_start;
	}

	public static void setListing_start(String listing_start) {
		EbayItemsParser.listing_start = listing_start;
	}

	public static String getListingid() {
		return listingid;
	}

	public static void setListingid(String listingid) {
		EbayItemsParser.listingid = listingid;
	}
	//variables
	private static int maxItems = 10;
	/**
	 * Limit on valid items kept in one parse() run.
	 */
	public static int getMaxItems() {
		return maxItems;
	}

	public static void setMaxItems(int maxItems) {
		EbayItemsParser.maxItems = maxItems;
	}

	//jpa component
	@Override
	public ItemJpaController getItemJpaController() {
    	return itemJpaController;
    }
	
	/**
	 * Static so the Spring-injected controller also serves the static parse(Item) and every
	 * instance.
	 */
	private static ItemJpaController itemJpaController;

	/**
	 * Injection into any instance replaces the controller for all of them; the logged flag is true
	 * when the injected value is null.
	 */
	@Override
	@Autowired(required = true)
    public void setItemJpaController(ItemJpaController itemJpaController) {
		EbayItemsParser.itemJpaController = itemJpaController;
		LOG.info(String.format("###itemJpaController has been injected: %s", EbayItemsParser.itemJpaController==null));
    }

	@Override
	public String getUrl(){
		return url;
	}

	@Override
	public void setUrl(String url){
		this.url=url;
	}

	@Override
	public List<Item> getItems(){
		return items;
	}

	@Override
	public void setItems(List<Item> items){
		this.items = items;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public void setBaseUrl(String baseUrl){
		EbayItemsParser.baseUrl = baseUrl;
	}

	/**
	 * The public constructor registers the newest instance as the static parser that getParse
	 * returns.
	 */
	public EbayItemsParser() throws ParserException{
		parser=this;
	}

	private static EbayItemsParser parser=null;

	/**
	 * The first call builds the singleton with the given pages; later calls reuse it and replace
	 * only its page list, leaving url, items and the Camel context unchanged.
	 */
	public static EbayItemsParser getParse(List<String> html) throws ParserException{
		if (parser == null)
			parser = new EbayItemsParser(html);
		else
			parser.html = html;

		return parser;
	}

	private EbayItemsParser(List<String> html) throws ParserException{
		this.html= html;
	}
	
	/**
	 * The answer comes from Helper.isPageExists on the item URL and id; IO and interrupt errors
	 * are rethrown as ParserException.
	 */
	public static boolean exists(Item item) throws ParserException, FileNotFoundException {
		try{
			return Helper.isPageExists(baseUrl.replace("<id>", String.valueOf(item.getEbayitemid())), String.valueOf(item.getEbayitemid()));
		}catch(IOException ex){
			throw new ParserException(ex);
		} catch (InterruptedException ex) {
			throw new ParserException(ex);
		}
	}
	
	/*
	 * Parses the item page by its ebay item id
	 */
	public static Item parse(Item item) throws ParserException, FileNotFoundException {
		// Fetches the item page for the given item's id and builds a fresh item from it;
		// EbayItemParser merges it with any stored copy.
		Item newItem = null;
		try{
			newItem = new EbayItemParser(Helper.getHttpPage(baseUrl.replace("<id>", String.valueOf(item.getEbayitemid()))), itemJpaController).getItem();
		}catch(IOException ex){
			throw new ParserException(ex); 
		} catch (InterruptedException ex) {
			throw new ParserException(ex);
		}
		return newItem;
	}

	@Override
	public List<String> pullUrl() throws ParserException{
		// Each non-blank part of url, split on '|', is fetched; pages that come back null or empty
		// are logged and left out, so the result may be shorter than the URL list.
		List<String> list = new ArrayList<String>();
		if (url==null)	throw new ParserException("URL has not been set");

		try{
			for (String _url: url.split("\\|")){
				if (!_url.trim().isEmpty()){
					LOG.info(String.format("Pulling %s",_url));
					String html = Helper.getHttpPage(_url);
					if ((html!=null)&&(!html.isEmpty())){
						LOG.info(String.format("Added %s bytes",html.length()));
						list.add(html);
					}else{
						LOG.error(String.format("Pulling URL %s returned null or empty",_url));
					}
				}
			}
			return list;
		}catch(MalformedURLException ex){
			throw new ParserException(ex);
		}catch(IOException ex){
			throw new ParserException(ex);
		} catch (InterruptedException ex) {
			throw new ParserException(ex);
		}
	}

	public Exchange intitExchange(Object obj){
	    // Binds the exchange to the context given by setCamelContext and puts obj in the out body.
	    Exchange exchange = new DefaultExchange(cc);
	    exchange.getOut().setBody(obj);
	    return exchange;
	}

	@Override
	public Item parse(String html) throws ParserException, FileNotFoundException{
		Item item = null;
		//get item id from the listing
		String itemid = new HtmlParser(html.toLowerCase()).getPropertyValue(listingid);

		String page = null;
		try{
			// A missing page (FileNotFoundException) returns null, which parse() skips; other
			// failures become ParserException.
			page = Helper.getHttpPage(baseUrl.replace("<id>", itemid));
			if (page!=null) item = new EbayItemParser(page, itemJpaController).getItem();
		}catch(FileNotFoundException e){
		}catch(Exception ex){
			throw new ParserException(ex);
		}

		return item; 
	}
	
	@Override
	public List<Item> parse() throws ParserException, FileNotFoundException{
		// Pages are pulled only when none were supplied through getParse; the pulled list is kept
		// for later calls.
		if (html==null) html = pullUrl();
		items = new ArrayList<Item>();
		List<String> list = Helper.split(html, listing_start, ">");

		LOG.info(String.format("Found %s ebay items", list.size()));
		// i is the count of kept items plus one: with maxItems 10, the tenth valid item makes i 11
		// and the loop stops; null and invalid items do not count.
		int i=1;
		Item item; 
		for (String listing: list){
			try {
				item = parse(listing);
				if (item == null) continue; //page not found or empty
				if (item.isValid()){
					items.add(item);
					LOG.info(String.format("Loaded %s item out of %s", i++, list.size()));
					LOG.info(item.toString());
				}else{
					LOG.error(String.format("Item: %s is invalid", item.getEbayitemid()));
				}
				if (i>maxItems) break;
			} catch (FileNotFoundException e) {
				continue;
			}
		}
		return items; 
	}

	public Exchange intitRoute() throws ParserException{
		return intitExchange(pullUrl());
	}

	/*
	 * CamelContext interface methods implementation
	 */
	protected CamelContext cc=null; //entry for camel context

	@Override
	public void setCamelContext(CamelContext cc){
		this.cc=cc;
	}

	public CamelContext getCamelContext(){
		return this.cc;
	}

	@Override
	public void process(Exchange exchange) throws Exception{
		// Every call pulls the pages again; for a given exchange, the page list becomes its out
		// body.
		if (exchange == null){
			LOG.info("Exchange is null. Creating new");
			exchange=intitExchange(pullUrl());
			LOG.info("Created new");
		}else{
		exchange.getOut().setBody(pullUrl());
		LOG.info("setOut message");
		}
	}

	@Override
	public List<String> getItemsId(String html) {
		// Returns the raw listing fragments, cut the same way as in parse().
		return Helper.split(html, EbayItemsParser.listing_start, ">");
	}
	
	private final static Logger LOG = LoggerFactory.getLogger(EbayItemsParser.class);
}
