/*
 * Camel step run over and over in a reconcile loop. Each pass asks ItemJpaController for one
 * "EBAY" item that needs reconciling and reads its listing again through EbayItemsParser. The
 * refreshed item goes on the out message together with its id in the ebayid header. The headers
 * steer the loop: skipRecon becomes "false" only when an item was refreshed, continueRecon becomes
 * "false" when nothing is left or an error not caused by a missing page occurs, and
 * currentReconCount grows by one each pass. The work runs inside a Spring transaction and holds
 * the exchange's lock.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.EbayItemsParser;
import com.fennetor.utils.Helper;

import java.io.FileNotFoundException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class EbayItemProcessorReconcile implements Processor {

	private static final Logger LOG = LoggerFactory.getLogger(EbayItemProcessorReconcile.class);
	protected ItemJpaController itemJpaController = null;

	public ItemJpaController getItemJpaController() {
		return itemJpaController;
	}

	@Autowired
	public void setItemJpaController(ItemJpaController aItemJpaController) {
		itemJpaController = aItemJpaController;
	}

	@Transactional(propagation=Propagation.REQUIRED)
	public void process(Exchange exchange) throws Exception {
		synchronized (exchange) {
			Item item = null;
			try {
				// Defaults are set first, so every exit that does not refresh an item leaves skip
				// "true" and continue "true".
				exchange.getOut().setHeader("skipRecon", "true");
				exchange.getOut().setHeader("continueRecon", "true");
				// Expects int-convertible currentReconCount and countRecon headers on the in
				// message. Camel's out message starts empty, so countRecon is copied over to
				// survive.
				int currentReconCount = exchange.getIn().getHeader("currentReconCount", int.class);
				exchange.getOut().setHeader("countRecon", exchange.getIn().getHeader("countRecon", int.class));
				exchange.getOut().setHeader("currentReconCount", ++currentReconCount);

				item = itemJpaController.getOneNeedsReconciling("EBAY");

				// Items for which EbayItemsParser.exists is false are not refreshed here.
				if(item !=null && EbayItemsParser.exists(item)) {
					// An item without a positive stored id cannot be fetched again, so it is only
					// written back with updateItem.
					if(item.hasItemId() && item.getEbayitemid() > 0) {
						item = EbayItemsParser.parse(item);
						LOG.error("EbayItemsParser.parse: "+ item);
						exchange.getOut().setBody(item);
						item = EbayItemsParser.parse(item);
						exchange.getOut().setBody(item);
						exchange.getOut().setHeader("ebayid", item.getEbayitemid());
						LOG.info("###Set ebay reconciling item to: " + item.getEbayitemid());
						exchange.getOut().setHeader("skipRecon", "false");
						// Returning here skips the end-of-pass checks below, so a refreshed item
						// is not created again in this pass.
						return;
					} else {
						LOG.info(String.format("###Invalid item %s cannot be reconciled", item.getId()));
						itemJpaController.updateItem(item);
					}
				}
			} catch (FileNotFoundException ex) {
				LOG.error("###Ebay Item not found: "+ item.getEbayitemid());
			} catch (Exception ex) {
				// On a failure the fetched item is still written back through updateItem, so it
				// can leave the reconciling queue.
				if(item != null)
					itemJpaController.updateItem(item);
				else
					LOG.error(String.format("###Error calling getOneNeedsReconciling: %s", ex.getMessage()));
				// A failure caused by FileNotFoundException lets the loop move on to the next
				// item; any other failure stops it.
				if(!(ex.getCause() instanceof FileNotFoundException))
					exchange.getOut().setHeader("continueRecon", "false");
				LOG.error("Item: "+ item +"\n" + ex.toString() + ".\n" + Helper.getStackTrace());
			}
			// getOneNeedsReconciling returned nothing, so the loop is told to end.
			if (item == null) {
				LOG.info("###No more to reconcile");
				exchange.getOut().setHeader("continueRecon", "false");
			} else {
				if (exchange.getOut().getHeader("currentReconCount", boolean.class))
					itemJpaController.create(item);
			}
		}
	}
}
