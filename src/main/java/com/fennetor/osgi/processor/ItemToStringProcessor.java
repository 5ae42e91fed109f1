/*
 * Replaces an Item body with its toString text and copies its stored id into the itemid header, so
 * later steps work with text; other bodies pass through unchanged.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemToStringProcessor implements Processor {
	private final static Logger LOG = LoggerFactory.getLogger(ItemToStringProcessor.class);
    public void process(Exchange exchange) throws Exception {
		Object obj = exchange.getIn().getBody();
		if (obj instanceof Item) {
			Item contents = (Item) obj;
			exchange.getIn().setHeader("itemid", contents.getEbayitemid());
			exchange.getIn().setBody(contents.toString());
		}
    }
}
