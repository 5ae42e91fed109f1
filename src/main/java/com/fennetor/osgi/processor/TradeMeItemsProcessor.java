/*
 * Splits each HTML page in the body list into listing fragments and keeps those that contain
 * "href=". The result is capped at TradeMeItemsParser.getMaxItems() when that value is positive.
 * The list is then published in the list, count and currentCount headers, which
 * TradeMeItemProcessor.processold reads one index per call, and the body is emptied.
 */
package com.fennetor.osgi.processor;

import com.fennetor.html.parsers.TradeMeItemsParser;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeMeItemsProcessor implements Processor {
    private static final Logger LOG = LoggerFactory.getLogger(TradeMeItemsProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        List<String> contents = exchange.getIn().getBody(List.class);
        List<String> list = new ArrayList<>();
        LOG.info(String.format("Contents contains %s items", contents.size()));
        for (String content : contents) {
            // Content is lowercased before splitting, so the href= test below also matches tags
            // whose attribute was written in upper case.
            List<String> items = Helper.split(content.toLowerCase(), TradeMeItemsParser.listing_start, ">");
            // A page that yields no fragments is logged in full and adds nothing to the list.
            if (items.size() == 0) {
                LOG.error(String.format("No items found in \n%s", content));
            } else {
                LOG.info(String.format("Adding %s items", items.size()));
                for (String s : items) {
                    if (!s.contains("href=")) continue;
                    list.add(s);
                }
            }
        }

        int maxItems = TradeMeItemsParser.getMaxItems();
        // Example: with maxItems 50 and 120 fragments, only the first 50 are kept; a maxItems of
        // zero or less keeps them all.
        if(maxItems > 0 && list.size() > maxItems) {
            list = list.subList(0, maxItems);
        }
        exchange.getIn().setHeader("count", list.size());
        // The index starts at 0, so the first item call reads the first fragment.
        exchange.getIn().setHeader("currentCount", 0);
        exchange.getIn().setHeader("list", list);
        exchange.getIn().setBody("");
    }
}
