/*
 * Builds one Item from a TradeMe listing page by scraping fields out of its HTML. The constructor
 * first swaps an ended-auction page for the page it links to and reads the item id from the
 * canonical link. It merges with the stored item when a controller is given, then calls each
 * getter in turn and stores the results on the item. Most getters search the page with HtmlParser
 * and Helper and return null when their element is absent. Images and bids depend on the item
 * being set up first, so the order of steps in the constructor matters.
 */
package com.fennetor.html.parsers;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.Bid;
import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Condition;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.Location;
import com.fennetor.db.entity.Manufacture;
import com.fennetor.db.entity.Model;
import com.fennetor.db.entity.controller.impl.ItemJpaController;
import com.fennetor.html.parsers.exceptions.ParserException;
import com.fennetor.utils.Helper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TradeMeItemParser extends HtmlParser implements ItemParser {

    private static final Logger LOG = LoggerFactory.getLogger(TradeMeItemParser.class);

    private Item item = null;
    private static final String listingattrs = "ListingAttributes";

    private static final String memberlink = "MemberLink|null";
    private static final String ratinglink = "RatingLink|rating";

    private static final String titleId = "ListingTitle_title";

    private static final String keywords = "keywords";
    protected ItemJpaController itemController;
    private static final String condition_tag_id = "vi-itm-cond";
    private static final String img_value = "http://trademe.tmcdn.co.nz/photoserver/thumb/";
    private static final String bids_link_id = "vi-VR-bid-lnk";
    private static final String show_auto_bids = "&showauto=true";
    private static final String findresulttitle = "findresulttitle";
    private static final String contentValueFont = "contentValueFont";
    private static final String href = "href";
    private static final String aid = "&amp;aid=";
    private static final String bidder_score_id = "feedBackScoreDiv3";
    private static final String itempropid = "QuickBid_buyNowText";
    private static final String startprice = "BidBuyNow_bidCurrentAmount";
    private static final String price = "price";
    private static final String desc_tag = "div";
    private static final String desc_id = "ListingDescription_ListingDescription";
    private static final String canonical = "<link rel=\"canonical\"(.*?)>";
    private static final String id_closes = "ListingTitle_titleTime";
    private static final String class_location = "sh-loc";
    private static final String category = "<p class=\"breadCrumbs\">(.*?)</p>";
    private static final String item_location_text = "Seller location: |Dealer location: |Located in ";

    public static final String item_end = "</";
    public static final String maxImageUrl_start = "\"maxImageUrl\":";
    public static final String maxImageUrl_end = ",";
    public static final String manufacture = "/A14=|/motors/used-cars/";
    public static final String date_of_manufacture = "/A24H=";
    public static final String modeldetails = "Model Detail:";
    public static final String model = "/A15=|Model Detail:(.*?)";
    public static final String registration = "\tRegistration Number:";
    public static final String kilometres = "Kilometres:";
    public static final String additionalDetail = "Registration expires:\t|WOF expires:";
    public static final String gears = "Gears:\t";
    public static final String engine = "Engine size:";
    public static final String start_type = "\tStart Type:";
    public static final String type = "Fuel type:";
    public static final int colour = 0;
    private static final String body = "Body:";
    public static final String drivetype = "Transmission:";
    public static final String tdTagClassLabel = "<td class=\"attrLabels\">\t\t\t\t\t\t\t\t\t \t\t\t";
    public static final String date_of_first_registration = "\tDate of 1st Registration:";
    public static final String reserver_met_start = "<([.[^><]])*";
    public static final String reserver_not_met = ".*Reserve.*not.*met.*";
    public static final String reserver_met_end = "alt=\"Reserve met\"([\\t\\n\\r]*)>";
    public static final String bidding_has_ended = "Bidding has ended on this item.";
    public static final String bidding_has_ended_id = "w1-3-_msg";
    public static final String bidding_has_ended_class = "img img140";
    public static final String reserveMetId = "ListingTitle_auctionTitleReserve";

    private static final String reserveNotMetMessage = "This listing closed and did not sell. The item has been relisted.";
    private static final String buynow = "Buy Now for ";

    /**
     * Throws ParserException when no item id can be read, before any other field is parsed. The
     * stored item is loaded before the getters run so that getImages starts from the stored image
     * list, and the id is set again after the merge.
     */
    public TradeMeItemParser(String html, ItemJpaController itemController)
            throws ParserException {

        // getValidHtml is static because it runs before the super call; the parser works on
        // whichever page it returns.
        super(getValidHtml(html));
        this.itemController = itemController;
        item = new Item();
        item.setSource("trademe");
        item.setEbayitemid(getItemid());
        if (!item.hasItemId()) {
            LOG.info(String.format("###trademe item is null"));
            throw new ParserException("trademe item is null");
        }
        if (this.itemController != null) {
            item = item.merge(this.itemController.load(item));
        } else {
            LOG.info(String.format("###itemJpaComtroller is null"));
        }

        item.setTitle(getTitle());
        item.setCategory(getCategory());
        item.setCondition(getCondition());
        item.setLocation(getLocation());

        item.setBuynow(getBuynow());
        item.setDescription(getDescription());
        item.setEbayitemid(getItemid());
        item.setEnds(getEnds());
        item.setBidList(getBids());

        item.setColour(getColour());
        item.setDateofmanufacture(getDateofmanufacture());
        item.setDrivetype(getDrivetype());
        item.setEngine(getEngine());
        item.setGears(getGears());
        item.setKilometres(getKilometres());
        item.setType(getType());
        item.setModel(getModel());
        item.setManufacture(getManufacture());
        item.setImageList(getImages());
        item.setAdditionalDetail(getAdditionalDetail());
        item.setReservemet(getReserveMet(null));
        item.setStartprice(getStartPrice());
        // The public link is TradeMeItemsParser's base url with the numeric id in place of <id>.
        item.setUrl(TradeMeItemsParser.getBaseUrl().replace("<id>", String.valueOf(item.getEbayitemid())));

    }

    /**
     * Missing text gives false, and text that as a whole matches the not-met pattern, such as
     * "Reserve not met", also gives false, so "Reserve met" gives true. The argument is not used.
     */
    @Override
    public boolean getReserveMet(HtmlParser parser) {
        String text = getNamedTagTextById(html, "li", reserveMetId);
        return text != null && !text.matches(reserver_not_met);
    }

    /**
     * When the page says bidding has ended, this fetches the page that its ended-item link points
     * to; on any fetch error or a null result, the given html is used unchanged.
     */
    public static String getValidHtml(String html) {
        String _html = null;
        if (isEnded(html)) {

            try {

                _html = Helper.getHttpPage(getEndedItemUrl(html));
            } catch (Exception ex) {
                LOG.error(String.format("###Error: %s", Helper.exceptionToString(ex)));
            }

        }
        return _html == null ? html : _html;
    }

    @Override
    public Item getItem() {
        return (item);
    }

    private String getTag(String tags) {
        return getTag(tags, false);
    }

    /**
     * Looks up each pipe-separated label among the th cells of the ListingAttributes table and
     * takes the td at the same index, so headers and cells must line up one to one. Values that
     * are found are joined by newlines, and each is prefixed by its label when addtitle is set;
     * for additionalDetail, both expiry rows give two labelled lines. Any exception is swallowed,
     * and nothing found gives null.
     */
    private String getTag(String tags, boolean addtitle) {
        String ret = "";
        try {
            String text = getBodyNamedTagTextById("table", listingattrs);
            if (text == null || text.isEmpty()) {
                return null;
            }
            List<String> headers = Helper.split(text, "<th", "</th>");
            List<String> attrs = Helper.split(text, "<td", "</td>");

            for (String tag : tags.split("\\|")) {
                int i = Helper.getIndexWithTextContains(headers, tag);
                if (i > -1) {
                    ret += (ret.isEmpty() ? "" : "\n")
                            + (addtitle ? tag : "")
                            + new HtmlParser(attrs.get(i)).getNamedTagText("td", 0, false);
                }
            }
        } catch (Exception e) {

        }
        return ret.isEmpty() ? null : ret;
    }

    @Override
    public Integer getDateofmanufacture() {
        // Takes the text that Helper.splitTopLevel finds after the year marker, up to the next
        // slash, and turns it into a year with Helper.getYear.
        String value = Helper.splitTopLevel(html, date_of_manufacture, "/");
        if (value != null) {
            return Helper.getYear(value);
        }
        return null;
    }

    @Override
    public String getColour() {

        String c = getTag(body);
        // Keeps the first comma-separated part of the Body value, so "Red, Sedan" gives "Red".
        return c == null ? null : c.split(",")[colour].trim();
    }

    @Override
    public Model getModel() {

        // The pipe-separated marker alternatives are passed to Helper.splitTopLevel; the text
        // found has its tags stripped and its slashes removed.
        String value = Helper.splitTopLevel(html, model, "/|</td>");
        if (value != null) {
            value = Helper.getTagText(value).trim();
            return new Model(value.replace(model, "").replace("/", ""));
        }
        return null;
    }

    @Override
    public Manufacture getManufacture() {
        // When the text found has no tag text, the marker string and the slashes are removed from
        // the raw text instead.
        String value = Helper.splitTopLevel(html, manufacture, "/");
        if (value != null) {
            value = value.trim();
            String tag = Helper.getTagText(value);
            tag = tag == null ? value.replace(manufacture, "").replace("/", "") : tag;
            return new Manufacture(tag);
        }
        return null;
    }

    @Override
    public String getType() {
        return getTag(type);
    }

    @Override
    public String getDrivetype() {
        return getTag(drivetype);
    }

    @Override
    public Integer getEngine() {
        String tagText = getTag(engine);
        if (tagText != null) {

            // The attribute text is converted by Helper.getLong and narrowed to int; gears and
            // kilometres are read the same way.
            return Helper.getLong(tagText).intValue();
        }
        return null;
    }

    @Override
    public Integer getGears() {
        String tagText = getTag(gears);
        if (tagText != null) {
            return Helper.getLong(tagText).intValue();
        }
        return null;
    }

    @Override
    public Integer getKilometres() {
        String tagText = getTag(kilometres);
        if (tagText != null) {
            return Helper.getLong(tagText).intValue();
        }
        return null;
    }

    public String getAdditionalDetail() {
        return getTag(additionalDetail, true);
    }

    /**
     * Uses the span of the first li in the closing-time element. The text has no year, so the
     * current year is added to it and to the pattern, which uses the default locale. Text that
     * does not match is passed to Helper.getDateInfuture instead.
     */
    @Override
    public Date getEnds() {

        String tagText = getBodyNamedTagTextById("li", id_closes);
        if (tagText != null) {
            List<String> array = Helper.split(tagText, "<li", "</li>");
            if (array.size() > 0) {
                tagText = new HtmlParser(array.get(0)).getNamedTagText("span");
                if (tagText != null) {
                    try {
                        return new SimpleDateFormat("EEE dd MMM, hh:mm aa yyyy").parse(tagText + " " + Calendar.getInstance().get(Calendar.YEAR));
                    } catch (ParseException ex) {
                        return Helper.getDateInfuture(tagText);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Long getItemid() {
        Long itemid = null;
        // The id is the last slash-separated segment of the canonical link's href, so a path
        // ending in /12345 gives 12345; a missing canonical link gives null, which makes the
        // constructor throw.
        String url = Helper.getFirstRegExMath(html, canonical);
        if (url != null) {
            String str = new HtmlParser(url).getPropertyValue("href");
            if (str != null) {
                str = str.split("/")[str.split("/").length - 1];
                itemid = Helper.getLong(str);
            }
        }
        return itemid;
    }

    @Override
    public String getDescription() {
        return getBodyNamedTagTextById(desc_tag, desc_id);
    }

    /**
     * Starts from the images already on the item, which are the stored ones after the merge. Each
     * thumbnail src under the photo-server prefix is switched to the full-size path, and only
     * addresses not yet in the list are downloaded, one HTTP fetch each. Images that fail isValid
     * are dropped, and a download error only prints a stack trace.
     */
    @Override
    public ListJpaEntity<Image> getImages() {
        LOG.info(String.format("###Loaded %s images", Helper.count(item.getImageList())));
        ListJpaEntity<Image> list = new ListJpaEntity<Image>(item.getImageList());
        for (String url : getBodyNamedTagPropertyValueByProperty("img", "src", img_value)) {
            url = url.replace("thumb", "full");
            if (!list.exists(new Image(item, url, null))) {

                try {
                    byte[] data = Helper.getImage(url);
                    Image image = new Image(item, url, data);
                    if (image.isValid()) {
                        list.add(image);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
        return list;
    }

    @Override
    public ListJpaBid getBids() {
        ListJpaBid list = new ListJpaBid();
        String text = getBodyNamedTagTextById("table", "BidHistory_bidTable");
        if (text == null || text.isEmpty()) {
            return list;
        }
        List<String> bids = Helper.split(text, "<td", "</td>");
        // Cells are read in groups of four: amount, date, time, then the bidder cell. The time
        // has no year, so the current year is added. On a parse failure the time stays unset.
        // Bids already in the list are not added again, and cells short of a whole group are left.
        for (int i = 0; i + 3 < bids.size(); i += 4) {

            Bid bid = new Bid(
                    new HtmlParser(bids.get(i + 3)).getNamedTagTextById("a|strong", memberlink),
                    new HtmlParser(bids.get(i + 3)).getNamedTagTextById("a|span", ratinglink)
            );
            bid.setValue(Helper.getMoney(new HtmlParser(bids.get(i)).getNamedTagText("td")));
            String date = new HtmlParser(bids.get(i + 1)).getNamedTagText("td");
            date += " " + new HtmlParser(bids.get(i + 2)).getNamedTagText("td") + " " + Calendar.getInstance().get(Calendar.YEAR);
            try {
                bid.setTime(new SimpleDateFormat("dd MMM hh:mm aa yyyy").parse(date));
            } catch (ParseException ex) {

            }
            // Each bid points back to this parser's item, so the item must exist before getBids
            // runs.
            bid.setItem(item);
            if (!list.contains(bid)) {
                list.add(bid);
            }
        }
        return list;
    }

    private String[] getKeywordContent() {
        String str = getMeta(keywords);
        if (str != null) {
            str = new HtmlParser(str).getPropertyValue("content");
        }
        if (str != null) {
            return str.split(",");
        }
        return null;
    }

    @Override
    public String getTitle() {
        // Keeps the first piece that Helper.split finds between > and < in the h1 text, with stray
        // brackets removed and whitespace trimmed.
        String title = getBodyNamedTagTextById("h1", titleId);
        return Helper.split(title, ">", "<").get(0).replace(">", "").replace("<", "").trim();

    }

    @Override
    public Double getBuynow() {
        // A missing or zero quick-bid amount falls back to the text after "Buy Now for " up to the
        // next closing tag.
        Double value = Helper.getMoney(getNamedTagTextById("div", itempropid));
        if (value == null || value == 0.0) {
            value = Helper.getMoney(Helper.splitTopLevel(html, buynow, item_end));
        }
        return value;
    }

    @Override
    public Double getStartPrice() {
        return Helper.getMoney(getNamedTagTextById("div", startprice));
    }

    @Override
    public Condition getCondition() {
        // Every item gets the fixed condition N/A.
        return new Condition("N/A");
    }

    @Override
    public Category getCategory() {
        // Collects the link texts of the first breadcrumb paragraph, strips inner tags and drops
        // empty entries. One crumb or fewer, or no controller, gives null, so [Home, Motors]
        // yields a category and [Home] does not.
        List<String> list = Helper.removeEmpty(
                Helper.replaceAllBetweenTagsList(
                        new HtmlParser(Helper.getRegExMath(html, category).get(0)).getNamedTagsText("a", true)));
        if ((list.size() <= 1) || (itemController == null)) {
            return null;
        }
        return new Category(itemController.getCategoryJpaController(), null, list);
    }

    /**
     * Static so that getValidHtml can test the raw page before the parser exists; true only when
     * the span with the ended-message id contains the ended text.
     */
    public static boolean isEnded(String html) {
        String tagText = getNamedTagTextById(html, "span", bidding_has_ended_id);
        return tagText != null && tagText.contains(bidding_has_ended);
    }

    /**
     * Returns the href of the link inside the td with the ended-item image class, or null when
     * that cell is absent.
     */
    public static String getEndedItemUrl(String html) {
        String tagText = getTopLevelNamedTagTextByClass(html, "td", bidding_has_ended_class);
        return tagText != null ? getBodyNamedTagPropertyValue(tagText, "a", "href") : null;
    }

    @Override
    public Location getLocation() {
        try {
            // Finds the element whose text holds any of the location prefixes, takes its li text
            // and removes the prefixes. The rest is split on commas into location parts, with
            // empty entries dropped. A missing element is logged with the item id, any error is
            // logged, and both cases give null.
            String tagText = getTagByText(item_location_text);
            if (tagText == null) {
                LOG.error(String.format("Location cannot be extracted for trademe item %s", item.getEbayitemid()));
                return null;
            }
            tagText = new HtmlParser(tagText).getNamedTagText("li", 0, true);
            tagText = Helper.replace(tagText, item_location_text, "");

            String[] list = tagText.split(",");
            if (list.length <= 0) {
                return null;
            }
            list = Helper.removeEmpty(list);
            return new Location(null, list);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return null;

    }

    @Override
    public Double getFixedPrice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
