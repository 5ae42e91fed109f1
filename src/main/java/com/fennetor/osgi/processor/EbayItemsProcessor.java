/*
 * Builds the list of listing fragments for the per-listing step. It takes the body's list of page
 * HTML strings and cuts each page into fragments that start at EbayItemsParser.listing_start and
 * end at ">". The total is capped, and the results are left in the list, count and currentCount
 * headers that ItemProcessor then steps through one index at a time. The body is cleared.
 */
package com.fennetor.osgi.processor;

import com.fennetor.html.parsers.EbayItemsParser;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayItemsProcessor implements Processor {
	private final static Logger LOG = LoggerFactory.getLogger(EbayItemsProcessor.class);
    public void process(Exchange exchange) throws Exception {
		List<String> contents = exchange.getIn().getBody(List.class);
		List<String> items = new ArrayList<String>();
		LOG.info(String.format("###contents contains %s pages", contents.size()));
		for(String content : contents) {
			// The page is lowercased before splitting, so listing_start must be lowercase to
			// match, and fragments reach the parser in lowercase.
			List<String> litems = Helper.split(content.toLowerCase(), EbayItemsParser.listing_start, ">");
			if(litems.size() == 0)
				LOG.error(String.format("No items found in \n%s", content));
			else {
				LOG.info(String.format("Adding %s items", litems.size()));
				items.addAll(litems);
			}
		}
		int maxItems = EbayItemsParser.getMaxItems();
		// A cap of 0 or less means no limit. With 25 fragments and a cap of 10, only the first 10
		// are kept.
		if(maxItems>0 && items.size()>maxItems)
            items = items.subList(0, maxItems);
		exchange.getIn().setHeader("count", items.size());
		// Restarts the walk at index 0 for this batch.
		exchange.getIn().setHeader("currentCount", 0);
		exchange.getIn().setHeader("list", items);
		exchange.getIn().setBody("");
    }
}
