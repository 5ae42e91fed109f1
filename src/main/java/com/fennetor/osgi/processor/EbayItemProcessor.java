/*
 * Camel step that runs the shared ItemProcessor logic with EbayItemsParser as the parser class;
 * one new parser is built for each listing.
 */
package com.fennetor.osgi.processor;

import com.fennetor.html.parsers.EbayItemsParser;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayItemProcessor extends ItemProcessor implements Processor {
	private final static Logger LOG = LoggerFactory.getLogger(EbayItemProcessor.class);
	public void process(Exchange exchange) throws Exception {
		super.process(exchange, EbayItemsParser.class);
	}
}
