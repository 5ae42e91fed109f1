/*
 * Fetches auction pages for one site, cuts lot numbers out of them and turns each lot into an
 * Item; it can also hand the raw pages to a Camel route. pullUrl downloads each page named in the
 * pipe-separated url. parse() takes those pages, or html supplied through getParse, and cuts out
 * each text between listing_start and listing_end. It loads each of those through parse(String),
 * which fetches the lot page and builds the Item with GraysItemParser. The controller, listing id,
 * limit and shared instance are static, so every instance shares them. setUrl must run before
 * pullUrl, and setCamelContext must run before an exchange is built.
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

/**
 * @see ItemsParser
 */
public class GraysItemsParser extends ItemsParser implements CamelContextAware, Processor {

    public static String listing_start = "<span>Lot No: ";
    public static String listing_end = "</span>";
    /**
     * Holds the id last passed to parse(String); because it is static, each call on any instance
     * overwrites it.
     */
    private static String listingid = "";
    private List<Item> items = null;
    private List<String> html = null;
    protected static String baseUrl = "http://www.graysonline.com/lot/<id>";
    protected String url = null;
    protected CamelContext cc = null;
    private static final Logger LOG = LoggerFactory.getLogger(GraysItemsParser.class);
    private static int maxItems = 10;
    /**
     * Shared instance returned by getParse; the public constructor also stores itself here, so the
     * last instance built wins.
     */
    private static GraysItemsParser parser = null;
    /**
     * Static so that the static parse(Item) can use the injected controller.
     */
    private static ItemJpaController itemJpaController;

    public static String getListing_start() {
        return listing_start;
    }

    public static void setListing_start(String listing_start) {

        GraysItemsParser.listing_start = listing_start;
        LOG.info(String.format("###Set %s=%s", "listing_start", listing_start));
    }

    public static String getListingid() {
        return listingid;
    }

    public static String getListing_end() {
        return listing_end;
    }

    public static void setListing_end(String listing_end) {
        GraysItemsParser.listing_end = listing_end;
    }

    public static void setListingid(String listingid) {
        GraysItemsParser.listingid = listingid;
    }

    public static int getMaxItems() {
        return maxItems;
    }

    public static void setMaxItems(int maxItems) {
        GraysItemsParser.maxItems = maxItems;
    }

    @Override
    public ItemJpaController getItemJpaController() {
        return GraysItemsParser.itemJpaController;
    }

    @Override
    @Autowired
    public void setItemJpaController(ItemJpaController itemJpaController) {
        GraysItemsParser.itemJpaController = itemJpaController;
        LOG.info(String.format("###itemJpaController has been injected: %s", (itemJpaController == null)));
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public List<Item> getItems() {
        return items;
    }

    @Override
    public void setItems(List<Item> items) {
        this.items = items;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getBaseUrl(String id) {
        return baseUrl.replace("<id>", id);
    }
    /**
     * No-op implementation of {@link ItemsParser#setBaseUrl(String)}.
     *
     * @param baseUrl
     */
    @Override
    public void setBaseUrl(String baseUrl) {

    }

    public GraysItemsParser() throws ParserException {
        parser = this;
    }

    /**
     * Reuses the shared instance and only swaps its page list, so every holder of that instance
     * sees the new html; a null list makes the next parse() pull the url again.
     */
    public static GraysItemsParser getParse(List<String> html) throws ParserException {
        if (parser == null) {
            parser = new GraysItemsParser(html);
        } else {
            parser.html = html;
        }
        return parser;
    }

    private GraysItemsParser(List<String> html) throws ParserException {
        this.html = html;
    }

    /**
     * Rebuilds the lot id from the stored item id: the first character is dropped and a hyphen is
     * put after the next four, so 91234567 becomes 1234-567. Fewer than five characters makes
     * substring throw an unwrapped StringIndexOutOfBoundsException.
     */
    public static Item parse(Item item) throws ParserException, FileNotFoundException {

        try {
            String id = String.valueOf(item.getEbayitemid()).substring(1);
            id = id.substring(0, 4) + "-" + id.substring(4);
            return new GraysItemParser(Helper.getHttpPage(baseUrl.replace("<id>", id)), itemJpaController).getItem();
        } catch (IOException ex) {
            throw new ParserException(ex);
        } catch (InterruptedException ex) {
            throw new ParserException(ex);
        }
    }

    /**
     * Pages come back in address order, one string per page; null or empty pages are only logged,
     * so the list can be shorter than the address count or empty. A fetch error stops the whole
     * pull.
     */
    @Override
    public List<String> pullUrl() throws ParserException {
        List<String> list = new ArrayList<String>();
        String html = null;
        if (url == null) {
            throw new ParserException("URL has not been set");
        }
        try {
            // The loop variable hides the url field.
            for (String url : url.split("\\|")) {
                LOG.info(String.format("Pulling %s", url));
                html = Helper.getHttpPage(url);
                if (html == null || html.isEmpty()) {
                    LOG.error(String.format("Pulling URL %s returned null or empty", url));
                } else {
                    LOG.info(String.format("Added %s bytes", html.length()));
                    list.add(html);
                }
            }
            return list;
        } catch (IOException ex) {
            throw new ParserException(ex);
        } catch (InterruptedException ex) {
            throw new ParserException(ex);
        }
    }

    /**
     * cc is null until setCamelContext runs.
     */
    public Exchange intitExchange(Object obj) {

        Exchange exchange = new DefaultExchange(cc);
        exchange.getOut().setBody(obj);
        return exchange;

    }

    /**
     * A null page gives a null result. FileNotFoundException is rethrown unwrapped so that parse()
     * can skip lots whose page is missing, and every other failure becomes a ParserException.
     */
    @Override
    public Item parse(String id) throws ParserException, FileNotFoundException {

        Item item = null;
        setListingid(id);
        if (getListingid() != null) {
            try {
                String page = Helper.getHttpPage(getBaseUrl(getListingid()));
                if (page != null) {
                    item = new GraysItemParser(page, itemJpaController).getItem();

                }
                return item;
            } catch (FileNotFoundException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ParserException(ex);
            }
        } else {
            LOG.error(String.format("Cannot get grays auction id from %s", html));
            throw new ParserException(String.format("Cannot get grays auction id from %s", html));
        }
    }

    @Override
    public List<Item> parse() throws ParserException, FileNotFoundException {

        // Pages are pulled only when none were supplied; supplied html is parsed as it is and kept
        // for later calls.
        if (html == null) {
            html = pullUrl();
        }
        items = new ArrayList<Item>();
        List<String> list = Helper.split(html, listing_start, listing_end);
        LOG.info(String.format("Found %s grays items", list.size()));
        // i counts loaded items from 1 and is checked after the increment, so with maxItems 10 the
        // loop stops right after the tenth item; skipped lots do not advance it.
        int i = 1;

        for (String listing : list) {
            try {
                Item item = parse(listing);
                items.add(item);

                LOG.info(String.format("Loaded %s item out of %s", i++, list.size()));
                LOG.info(item.toString());
                if (i > maxItems) {
                    break;
                }
            } catch (FileNotFoundException ex) {
                // Only a missing lot page is skipped; any other ParserException ends the whole
                // parse.
                continue;
            }
        }
        return items;
    }

    public Exchange intitRoute() throws ParserException {
        return intitExchange(pullUrl());
    }

    @Override
    public void setCamelContext(CamelContext cc) {
        this.cc = cc;
    }

    public CamelContext getCamelContext() {
        return this.cc;
    }

    @Override
    public void process(Exchange exchange) throws Exception {

        if (exchange == null) {
            LOG.info("Exchange is null. Creating new");
            exchange = intitExchange(pullUrl());
            LOG.info("Created new");
        } else {
            exchange.getOut().setBody(pullUrl());
            LOG.info("setOut message");

        }
    }

    @Override
    public List<String> getItemsId(String html) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
