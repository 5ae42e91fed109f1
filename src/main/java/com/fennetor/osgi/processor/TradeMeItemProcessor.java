/*
 * process hands the exchange to the parent's process together with the TradeMeItemsParser class.
 * processold walks the "list" header of HTML fragments one entry per call, using currentCount as
 * the index. It puts the parsed item in the body and sets skip to "true" when parsing returns null
 * or throws FileNotFoundException. It then stores the list size as count and advances
 * currentCount.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.html.parsers.TradeMeItemsParser;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeMeItemProcessor extends ItemProcessor implements Processor {
    private static final Logger LOG = LoggerFactory.getLogger(TradeMeItemProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        super.process(exchange, TradeMeItemsParser.class);
    }

    public void processold(Exchange exchange) throws Exception {

        exchange.getIn().setHeader("skip", "false");
        List<String> list = (List<String>) exchange.getIn().getHeader("list");
        // currentCount must be below the list size, or list.get throws; with three fragments and
        // currentCount 2 the last one is parsed.
        int i = exchange.getIn().getHeader("currentCount", int.class);
        LOG.info(String.format("###get currentCount: %s", i));
        String html = list.get(i);
        Item item = null;
        try {
            item = new TradeMeItemsParser().parse(html);
            if (item != null) {
                LOG.info("###set content to: " + item.getEbayitemid());
                exchange.getIn().setBody(item);
                exchange.getIn().setHeader("trademeid", item.getEbayitemid());
            } else {
                exchange.getIn().setHeader("skip", "true");
            }
        } catch (FileNotFoundException ex) {
            exchange.getIn().setHeader("skip", "true");
        }

        exchange.getIn().setHeader("count", list.size());
        // The pre-increment stores i + 1, so after the example above currentCount equals count at
        // 3.
        exchange.getIn().setHeader("currentCount", ++i);
    }
}
