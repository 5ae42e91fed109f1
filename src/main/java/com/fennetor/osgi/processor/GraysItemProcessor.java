/*
 * process hands the listing at the current index to the shared ItemProcessor with
 * GraysItemsParser. processold parses that listing directly, sets the body and the trademeid
 * header, and raises skip when the parse returns null or the page is not found. processold then
 * stores the list size and moves currentCount on by one.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.html.parsers.GraysItemsParser;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraysItemProcessor extends ItemProcessor implements Processor {
	private final static Logger LOG = LoggerFactory.getLogger(GraysItemProcessor.class);
    public void process(Exchange exchange) throws Exception {
		super.process(exchange, GraysItemsParser.class);
	}
    /**
     * Indexes the list without a bounds check, so currentCount must be below the list size on
     * every call.
     */
    public void processold(Exchange exchange) throws Exception {
		exchange.getIn().setHeader("skip", "false");
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) exchange.getIn().getHeader("list");
		int currentCount = exchange.getIn().getHeader("currentCount", int.class);
		LOG.info(String.format("###get currentCount: %s", currentCount));
        String listing = list.get(currentCount);
		Item contents = null;
		try {
			contents = new GraysItemsParser().parse(listing);
			if(contents != null) {
				LOG.info("###set content to: "+contents.getEbayitemid());
				exchange.getIn().setBody(contents);
				exchange.getIn().setHeader("trademeid", contents.getEbayitemid());
			} else
				exchange.getIn().setHeader("skip", "true");
		} catch (FileNotFoundException ex) {
			exchange.getIn().setHeader("skip", "true");
		}
		exchange.getIn().setHeader("count", list.size());
		// Moves on even after a skipped listing, so the next run takes the next fragment.
		exchange.getIn().setHeader("currentCount", ++currentCount);
    }
}
