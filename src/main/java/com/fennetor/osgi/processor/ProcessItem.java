/*
 * Persists a parsed Item that arrives as the message body, then describes the stored result in
 * headers that later route steps branch on. Bid and image lists are merged through their own
 * controllers first, so the item refers to merged entities when itemJpaController.create stores
 * it. The stored row, found again by eBay id, is merged into the returned item; only when the
 * result has an id are the state headers set. An item that is below the average price or
 * registered as sold, and not yet alerted, gets alertsent set and is stored again. A null from
 * create marks result as failed.
 */
package com.fennetor.osgi.processor;

import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.controller.impl.BidderJpaController;
import com.fennetor.db.entity.controller.impl.CategoryJpaController;
import com.fennetor.db.entity.controller.impl.ImageJpaController;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.db.entity.controller.impl.LocationJpaController;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessItem implements Processor {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessItem.class);
    protected ItemJpaController itemJpaController = null;
    protected LocationJpaController locationJpaController = null;
    protected BidderJpaController bidderJpaController = null;
    protected ImageJpaController imageJpaController = null;

    public BidderJpaController getBidderJpaController() {
        return bidderJpaController;
    }

    @Autowired
    public void setBidderJpaController(BidderJpaController bidderJpaController) {
        this.bidderJpaController = bidderJpaController;
    }

    @Autowired
    public void setImageJpaController(ImageJpaController imageJpaController) {
        this.imageJpaController = imageJpaController;
    }

    public LocationJpaController getLocationJpaController() {
        return locationJpaController;
    }

    public void setLocationJpaController(LocationJpaController locationJpaController) {
        this.locationJpaController = locationJpaController;
    }

    public CategoryJpaController getCategoryJpaController() {
        return categoryJpaController;
    }

    public void setCategoryJpaController(CategoryJpaController categoryJpaController) {
        this.categoryJpaController = categoryJpaController;
    }

    protected CategoryJpaController categoryJpaController = null;

    public ItemJpaController getItemJpaController() {
        return itemJpaController;
    }

    public void setItemJpaController(ItemJpaController controller) {
        this.itemJpaController = controller;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        Item item = exchange.getIn().getBody(Item.class);
        LOG.info("###got item: " + item.getEbayitemid());
        // Defaults to false so the header exists even when create returns null or the merged item
        // has no id.
        exchange.getIn().setHeader("ispricebelowavg", false);
        //merge the bid and image lists
        item.setBidList(bidderJpaController.merge(item.getBidList()));
        item.setImageList(imageJpaController.merge(item.getImageList()));

        item = itemJpaController.create(item);
        if (item != null) {
            // Merging with the row fetched by eBay id gives the item the stored state, including
            // its id, whether or not create returned a populated entity.
            item = item.merge(itemJpaController.getItemByEbayId(item.getEbayitemid()));
            if (item.hasId()) {
                boolean priceBelowAvg = item.isIsPriceBelowAvg();
                exchange.getIn().setBody(item);
                exchange.getIn().setHeader("result", "ok");
                exchange.getIn().setHeader("isnew", item.isNEW());
                exchange.getIn().setHeader("ispricebelowavg", priceBelowAvg);
                exchange.getIn().setHeader("issoldregistered", item.getIsSoldRegistered());
                exchange.getIn().setHeader("title", item.getTitle());
                // This header keeps the value from before the update below, so on the call that
                // sets alertsent it is still false and later calls see true.
                exchange.getIn().setHeader("isalertsent", item.isAlertsent());
                exchange.getIn().setHeader("ebayid", item.getEbayitemid());
                // trademeid receives the same eBay id value as the ebayid header.
                exchange.getIn().setHeader("trademeid", item.getEbayitemid());
                exchange.getIn().setHeader("id", item.getId());
                // Requires a non-null location; a missing one throws here, after the earlier
                // headers have been set.
                exchange.getIn().setHeader("location", item.getLocation().toString());

                // Example: priceBelowAvg true and alertsent false sets the flag and stores the
                // item again; a second call for the same item finds alertsent true and skips this.
                if ((priceBelowAvg || item.getIsSoldRegistered()) && item.isAlertsent() == false) {
                    item.setAlertsent(true);
                    LOG.info("###setAlertsent to TRUE for: " + item.getEbayitemid() + ". Calling update item");
                    item = itemJpaController.create(item);
                }
            }
        } else {
            exchange.getIn().setHeader("result", "failed");
        }
    }
}
