/*
 * Declares what a site parser must provide: a URL to pull pages from, a parse of the whole list, a
 * parse of a single item by id, a Camel processing step, and the JPA controller used to merge with
 * stored items.
 */
package com.fennetor.html.parsers;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Skeleton of site-specific parsers for item lists and particular items.
 */
public abstract class ItemsParser {


    /**
     * These members are package-private, so only classes in this package can implement them;
     * parse(String) and getItemsId are public.
     */
    abstract ItemJpaController getItemJpaController();

    abstract List<Item> getItems();

    abstract String getUrl();

    abstract List<Item> parse() throws ParserException, FileNotFoundException;

    abstract void process(Exchange exchange) throws Exception;

    abstract List<String> pullUrl() throws ParserException;

    abstract void setBaseUrl(String baseUrl);

    abstract void setCamelContext(CamelContext cc);

    @Autowired
    abstract void setItemJpaController(ItemJpaController itemJpaController);

    abstract void setItems(List<Item> items);

    abstract void setUrl(String url);

    public abstract Item parse(String id) throws ParserException, FileNotFoundException;

    public abstract List<String> getItemsId(String html);

}
