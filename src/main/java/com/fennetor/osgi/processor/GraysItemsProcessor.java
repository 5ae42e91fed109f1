/*
 * Splits each page in the body list into listing fragments bounded by
 * GraysItemsParser.listing_start and listing_end, with the text left as it is. It caps the total
 * at getMaxItems when that is positive and sets the list, count and currentCount headers for the
 * per-listing step. The body is cleared.
 */
package com.fennetor.osgi.processor;

import com.fennetor.html.parsers.GraysItemsParser;
import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraysItemsProcessor implements Processor {
	private final static Logger LOG = LoggerFactory.getLogger(GraysItemsProcessor.class);
    public void process(Exchange exchange) throws Exception {
		List<String> contents = exchange.getIn().getBody(List.class);
		List<String> items = new ArrayList<String>();
		LOG.info(String.format("Contents contains %s items", contents.size()));
		for(String content : contents)
			items.addAll(Helper.split(content, GraysItemsParser.listing_start, GraysItemsParser.listing_end));
		// With zero fragments, both markers are logged so the mismatch can be traced. The headers
		// are still set, with count 0.
		if(items.size() == 0)
			LOG.error(String.format("###No items found: Got %s=%s. Got %s=%s", "listing_start", GraysItemsParser.listing_start, 
			"listing_end", GraysItemsParser.listing_end));
		else
			LOG.info(String.format("Setting up %s items to be processed", items.size()));
		int maxItems = GraysItemsParser.getMaxItems();
		// A cap of 0 or less keeps every fragment; otherwise the first maxItems are kept, in page
		// order.
		if(maxItems>0 && items.size()>maxItems)
            items = items.subList(0, maxItems);
		exchange.getIn().setHeader("count", items.size());
		exchange.getIn().setHeader("currentCount", 0);
		exchange.getIn().setHeader("list", items);
		exchange.getIn().setBody("");
    }
}
