/*
 * Same reconcile pass as the eBay variant, but for "GRAYS" items. It has no exists check, puts the
 * id in a graysid header, and reads and writes every header on the in message.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.GraysItemsParser;
import com.fennetor.utils.Helper;

import java.io.FileNotFoundException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class GraysItemProcessorReconcile implements Processor {

	private static final Logger LOG = LoggerFactory.getLogger(GraysItemProcessorReconcile.class);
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
				// Headers go on the in message, so headers already there, such as countRecon,
				// survive without copying.
				exchange.getIn().setHeader("skipRecon", "true");
				exchange.getIn().setHeader("continueRecon", "true");
				// currentReconCount must be present and int-convertible; if it is not, the
				// conversion fails, the catch block runs and the loop stops.
				int currentReconCount = exchange.getIn().getHeader("currentReconCount", int.class);
				exchange.getIn().setHeader("currentReconCount", ++currentReconCount);
				exchange.getIn().setHeader("countRecon", exchange.getIn().getHeader("countRecon", int.class));

				// Returns null once nothing is left, which sets continueRecon to "false" below.
				item = itemJpaController.getOneNeedsReconciling("GRAYS");
				if(item !=null) {
					if(item.hasItemId() && item.getEbayitemid() > 0) {
						// A failed refetch jumps to the catch block with item still holding the
						// stored copy, which is then written back with updateItem.
						item = GraysItemsParser.parse(item);
						exchange.getIn().setBody(item);
						exchange.getIn().setHeader("graysid", item.getEbayitemid());
						LOG.info("###Set grays reconciling item to: " + item.getEbayitemid());
						exchange.getIn().setHeader("skipRecon", "false");
						return;
					} else {
						LOG.info(String.format("###Invalid item %s cannot be reconciled", item.getId()));
						itemJpaController.updateItem(item);
					}
				}
			} catch (Exception ex) {
				if(item != null)
					itemJpaController.updateItem(item);
				else
					LOG.error(String.format("###Error calling getOneNeedsReconciling: %s", ex.getMessage()));

				// A failure whose cause is FileNotFoundException keeps the loop running; any other
				// failure ends it.
				if(!(ex.getCause() instanceof FileNotFoundException))
					exchange.getIn().setHeader("continueRecon", "false");
				LOG.error(Helper.exceptionToString(ex));
			}
			if (item == null) {
				LOG.info("###No more to reconcile");
				exchange.getIn().setHeader("continueRecon", "false");
			} else {
				if (exchange.getIn().getHeader("currentReconCount", boolean.class))
					itemJpaController.create(item);
			}
		}
	}
}
