/*
 * Handles one listing per call for the per-source item processors. It reads the list and
 * currentCount headers, stores the next index back, and parses the listing at the current index
 * with a new instance of the given parser class. On success it sets the body and the ebayid header
 * and clears skip. continueRecon becomes "false" once the index runs past the end, and the
 * exchange stays locked for the whole call.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.html.parsers.ItemsParser;
import com.fennetor.utils.Helper;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemProcessor {
	private final static Logger LOG = LoggerFactory.getLogger(ItemProcessor.class);
    /**
     * itemParser must have a public no-argument constructor, because newInstance builds a new
     * parser for each listing.
     */
    public void process(Exchange exchange, Class<? extends ItemsParser> itemParser) throws Exception {
		synchronized (exchange) {
			// skip starts as "true" and is cleared only after a successful parse, so a null result
			// or a missing page leaves the listing skipped.
			exchange.getIn().setHeader("skip", "true");
			exchange.getIn().setHeader("continueRecon", "true");
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) exchange.getIn().getHeader("list");
			// With no list header, only an error is logged; skip stays "true" and continueRecon
			// stays "true".
			if(list == null) {
				LOG.error(String.format("exchange passed has invalid message: %s", Helper.messageToString(exchange.getIn())));
			} else {
				int currentCount = exchange.getIn().getHeader("currentCount", int.class);
				exchange.getIn().setHeader("count", list.size());
				// The header holds the next index while the local value is decreased again below.
				// With currentCount 3, the header becomes 4 and list.get(3) is read.
				exchange.getIn().setHeader("currentCount", ++currentCount);
				
				LOG.info(String.format("###get currentCount: %s. Total items count: %s", --currentCount, list.size()));
				// Once the index reaches the list size, for example 3 with three fragments, the
				// walk ends by setting continueRecon to "false".
				if(list.size() > currentCount) {
					String listing = list.get(currentCount);
					Item contents = null;
					try {
						LOG.info(String.format("###Parsing: %s", listing));
						contents = itemParser.newInstance().parse(listing);
						if(contents != null) {
							LOG.info("###set content to: "+contents.getEbayitemid());
							exchange.getIn().setBody(contents);
							exchange.getIn().setHeader("ebayid", contents.getEbayitemid());
							exchange.getIn().setHeader("skip", "false");
						}
					} catch (FileNotFoundException ex) {
					}
				} else {
					exchange.getIn().setHeader("continueRecon", "false");
				}
			}
		}
    }
}
