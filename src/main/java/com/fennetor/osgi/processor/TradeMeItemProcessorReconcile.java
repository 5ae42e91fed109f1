/*
 * Each call fetches one TRADEME item that needs reconciling, re-parses it and places it in the
 * body, steering the route through the string headers skipRecon and continueRecon. Both start at
 * "true"; only a valid item that parses without error sets skipRecon to "false". An item without
 * an item id or with a non-positive eBay id is passed to updateItem and skipped. continueRecon
 * turns "false" when nothing is left to reconcile or an exception's cause is not a
 * FileNotFoundException. currentReconCount is incremented on every call.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.TradeMeItemsParser;

import java.io.FileNotFoundException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TradeMeItemProcessorReconcile implements Processor {
    private static final Logger LOG = LoggerFactory.getLogger(TradeMeItemProcessorReconcile.class);
    protected ItemJpaController itemJpaController = null;

    public ItemJpaController getItemJpaController() {
        return itemJpaController;
    }

    @Autowired
    public void setItemJpaController(ItemJpaController itemJpaController) {
        this.itemJpaController = itemJpaController;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void process(Exchange exchange) throws Exception {
        // Locking on the exchange object means concurrent calls that share the same exchange run
        // this block one at a time.
        synchronized (exchange) {
            Item item = null;
            try {
                exchange.getIn().setHeader("skipRecon", "true");
                exchange.getIn().setHeader("continueRecon", "true");
                // The header must be present and convertible to int; a value of 4 is written back
                // as 5.
                int currentReconCount = exchange.getIn().getHeader("currentReconCount", int.class);
                exchange.getIn().setHeader("currentReconCount", ++currentReconCount);

                // Rewrites countRecon with its own value converted to int.
                exchange.getIn().setHeader("countRecon", exchange.getIn().getHeader("countRecon", int.class));

                item = itemJpaController.getOneNeedsReconciling("TRADEME");
                if (item != null) {
                    // Parsing needs a stored item id and a positive eBay id; otherwise the item
                    // goes through updateItem instead of being parsed.
                    if (item.hasItemId() && item.getEbayitemid() > 0) {
                        item = TradeMeItemsParser.parse(item);
                        exchange.getIn().setBody(item);
                        exchange.getIn().setHeader("trademeid", item.getEbayitemid());
                        LOG.info("###Set trademe reconciling item to: " + item.getEbayitemid());
                        exchange.getIn().setHeader("skipRecon", "false");
                        return;
                    } else {
                        LOG.info(String.format("###Invalid item %s cannot be reconciled", item.getId()));
                        itemJpaController.updateItem(item);
                    }
                }
            } catch (Exception ex) {
                // When the failure happened after the fetch, the item is passed to updateItem; a
                // failure in the fetch itself leaves item null and is only logged.
                if (item != null) {
                    itemJpaController.updateItem(item);
                } else {
                    LOG.error(String.format("###Error calling getOneNeedsReconciling: %s", ex.getMessage()));
                }
                // A FileNotFoundException cause leaves continueRecon at "true", so the loop moves
                // on to the next item instead of stopping.
                if (!(ex.getCause() instanceof FileNotFoundException)) {
                    exchange.getIn().setHeader("continueRecon", "false");
                }
                LOG.error(ex.toString());
            }
            if (item == null) {
                LOG.info("###No more to reconcile");
                exchange.getIn().setHeader("continueRecon", "false");
            } else if (exchange.getIn().getHeader("currentReconCount", boolean.class)) {
                itemJpaController.create(item);
            }
        }
    }
}
