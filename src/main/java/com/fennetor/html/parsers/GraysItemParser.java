/*
 * Builds an Item from one auction listing page. The constructor cuts the "dataLayer = [{...}];"
 * script block out of the html, turns its single quotes into double quotes and parses it as JSON,
 * then fills each Item field through a getter. Most getters read a JSON key first and fall back to
 * scraping the page body, the title or the cleaned description text when the key is missing. The
 * order of the setter calls matters because later getters read fields set by earlier ones. Static
 * helpers fetch a page by id and check raw html for an ended lot.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GraysItemParser extends HtmlParser implements ItemParser {
	
	private static final Logger LOG = LoggerFactory.getLogger(GraysItemParser.class);
	
	/**
	 * Entity being filled; the constructor replaces it with the merge of the freshly parsed item
	 * and the stored copy, so later getters such as getImages see what was already saved.
	 */
	private Item item = null; 
	
	protected ItemJpaController itemController;
	
	/**
	 * Stays null when the dataLayer block is missing or does not parse; several getters check it
	 * for null before reading and otherwise return null or use their scraping fallback.
	 */
	private JsonObject json = null;
	
	
	/**
	 * vehical is split on commas in getIsVehical, and img_value is the src pattern used to pick
	 * thumbnail images.
	 */
	private static final String
	image_thumbs_wrapper_class = "image-thumbs-wrapper",
			listingattrs = "ListingAttributes",
			keywords="keywords",
			vehical = "Motor,Vehicles,Cycles,Automotive,Trucks,Marine",
			img_value = "http://res[0-9]+.graysonline.com/handlers/imagehandler.ashx?",
			href = "href",
			desc_start= "<div title=\"Description";
	public static final String
			item_end = "</",
			maxImageUrl_start = "\"maxImageUrl\":",
			maxImageUrl_end = ",";

	/**
	 * Labels searched for in the description; several join alternatives with "|", and some are
	 * upper-cased here because getPartOfDescByKeyword passes its keyword on unchanged.
	 */
	public static final String 	manufacture = "/A14=|/motors/used-cars/", 
			date_of_manufacture = "Build Date:|Compliance Date:".toUpperCase(), 
			modeldetails = "Model Detail:";
			public static final String model = "/A15=|" +	modeldetails + "(.*?)";
			 public static final String registration = "\tRegistration Number:", 
			kilometres = "Kilometres:|Odometer:".toUpperCase(), additionalDetail= "Registration Expiry:|Please Note:|Registration:".toUpperCase(),
			gears = "Gears:\t", 
			engine = "Cylinders:".toUpperCase(), 
			start_type = "\tStart Type:", 
			type = "Fuel Type:".toUpperCase(), 
			colour="Colour:".toUpperCase(),
			drivetype = "Transmission:".toUpperCase();
	public static final String
	tdTagClassLabel = "<td class=\"attrLabels\">\t\t\t\t\t\t\t\t\t \t\t\t", 
			reserver_met_start = "<([.[^><]])*", reserver_not_met = ".*Reserve.*not.*met.*", reserver_met_end = "alt=\"Reserve met\"([\\t\\n\\r]*)>";
	public static  final String bidding_has_ended="Bidding has ended on this item.",
			bidding_has_ended_id="w1-3-_msg",
			bidding_has_ended_class = "img img140",
			reserveMetId = "ListingTitle_auctionTitleReserve";


	/**
	 * Delimiters of the analytics script; for a page holding "dataLayer = [{'sku':'12-345'}];" the
	 * constructor parses {"sku":"12-345"}.
	 */
	private static final String dl_start = "dataLayer = [{", dl_end = "}];";

	/**
	 * Phrases in the additional detail that mark a vehicle as not sold registered
	 */
	private static String isSoldRegistered = "Sold Unregistered,Without Plates";
	
	/**
	 * Wraps an existing item without html or controller, so json and itemController stay null and
	 * only methods that read the item are usable.
	 */
	public static GraysItemParser getInstance(Item item){
		GraysItemParser graysItemParser = new GraysItemParser();
		graysItemParser.item = item;
		return graysItemParser;
	} 

	private GraysItemParser() { }

	public GraysItemParser(String html, ItemJpaController itemController) throws ParserException{
		super(html);
		this.item = new Item();
		this.itemController = itemController;
		// Only the first matching block is used; a null result leaves json null and every field
		// comes from scraping.
		List<String> dataLayer = Helper.split(html, dl_start, dl_end);
		
		if(dataLayer!=null){
			LOG.info("###Parsing json");
			String dataLayerStr = "{"+dataLayer.get(0).replace("'", "\"")+"}";
			this.json = Helper.parseJson(dataLayerStr);
			if(this.json==null)
				LOG.error(String.format("###Error: Cannot parse json. dataLayerStr=%s", dataLayerStr));
		}else{
			LOG.error(String.format("###Error: dataLayer cannot be extracted from %s", html));
		}
		this.item.setSource("grays");
		this.item.setEbayitemid(this.getItemid());
		// Aborts with ParserException before any other field is read, because the id is what the
		// controller loads and merges on.
		if(!this.item.hasItemId()){
			LOG.info(String.format("###grays item is null"));
			throw new ParserException("grays item is null");
		} 
		else{
			// Merging first means stored values, such as the image list, are in place before the
			// getters below run and overwrite the scraped fields.
			if(this.itemController!=null)
				this.item = this.item.merge(this.itemController.load(this.item));
			else
				LOG.info(String.format("###itemJpaComtroller is null"));
		}

		// Order matters: title comes before manufacture and model, category before isvehical,
		// isvehical before type and isSoldRegistered, description before every description-based
		// getter, and the bid list before the start price, since getBids also sets the start price
		// and getStartPrice may fall back to the bid list.
		this.item.setTitle(this.getTitle());
		this.item.setCategory(this.getCategory());
		this.item.setIsvehical(this.getIsVehical());
		this.item.setCondition(this.getCondition());
		this.item.setLocation(this.getLocation());
		this.item.setBuynow(this.getBuynow());
		this.item.setDescription(this.getDescription());
		this.item.setEbayitemid(this.getItemid());
		this.item.setEnds(this.getEnds());
		this.item.setBidList(this.getBids());
		this.item.setColour(this.getColour());
		this.item.setDateofmanufacture(this.getDateofmanufacture());
		this.item.setDrivetype(this.getDrivetype());
		this.item.setEngine(this.getEngine());
		this.item.setGears(this.getGears());
		this.item.setKilometres(this.getKilometres());
		this.item.setType(this.getType());
		this.item.setManufacture(this.getManufacture());
		this.item.setModel(this.getModel());
		this.item.setAdditionalDetail(getAdditionalDetail());
		this.item.setReservemet(this.getReserveMet(null));
		this.item.setStartprice(this.getStartPrice());
		this.item.setEnded(this.getEnded());
		this.item.setIsSoldRegistered(this.getIsSoldRegistered());
		this.item.setImageList(this.getImages());
		// The page url is built from the base url template by putting the prefixed item id in
		// place of "<id>".
		this.item.setUrl(GraysItemsParser.getBaseUrl().replace("<id>", String.valueOf(this.item.getEbayitemid())));
	}

	/**
	 * Returns true for every call; the parser argument is not read.
	 */
	public boolean getReserveMet(HtmlParser parser){
		return true;
	}

	/**
	 * Returns the fetched page, or the id itself when the fetch throws or yields null, so callers
	 * always get back a string when id is non-null.
	 */
	public static String getValidHtml(String id){
		String _html = null;
		try{
			_html = Helper.getHttpPage(GraysItemsParser.getBaseUrl(id));
		}catch(Exception ex){
			LOG.error(String.format("###Error: %s", Helper.exceptionToString(ex)));
		}
		return _html==null? id: _html;
	}
	
	public Item getItem(){ 
		return this.item;
	}

	/***
	 * get the attribute values whose headers contain one of the tags
	 * @param tags tags separated by |
	 * @return values separated by new lines, or null
	 */
	private String getTag(String tags){
		return getTag(tags, false);
	}

	/***
	 * get the attribute values whose headers contain one of the tags
	 * @param tags tags separated by |
	 * @param addtitle prefix each value with its tag
	 * @return values separated by new lines, or null
	 */
	private String getTag(String tags, boolean addtitle){
		String ret = "";
		try{

			// All values come from the ListingAttributes table; an empty or missing table gives
			// null.
			String text = getBodyNamedTagTextById("table", listingattrs);
			if(text==null || text.isEmpty())
				return null;
			List<String> headers = Helper.split(text, "<th", "</th>");
			List<String> attrs = Helper.split(text, "<td", "</td>");
			for(String tag: tags.split("\\|")){
				// The i-th header is paired with the i-th td cell, which assumes one value cell
				// per header row.
				int i = Helper.getIndexWithTextContains(headers, tag);
				if(i>-1)
					ret += (ret.isEmpty()? "":"\n")+(addtitle? tag:"")+new HtmlParser(attrs.get(i)).
					getNamedTagText("td", 0, false);
			}
		}catch(Exception e){}
		return ret.isEmpty() ? null:ret;
	} 

	/**
	 * Removing the space after colons lets "Colour: Red" match as "Colour:Red"; the value then
	 * runs to the next space.
	 */
	public String getPartOfDescByKeyword(String keyword){
		return Helper.splitTopLevel(this.item.getDescription().replace(": ", ":"), keyword, " ");
	}
	
	/**
	 * Reads from the keyword up to the next label's ":", where getPartOfDescByKeyword stops at the
	 * next space. Upper-cases the keyword and cuts the result before its last "|", dropping the
	 * character just before the bar too.
	 */
	public String getPartOfDescToNextLabel(String keyword){
		String ret = Helper.splitTopLevel(this.item.getDescription().replace(": ", ":").replace(" :", ":")
				, keyword.toUpperCase(), ":");
		
		// For instance "Manual 5 |" has its bar at index 9, so substring(0, 8) gives "Manual 5".
		return ret!=null && ret.contains("|") ? ret.substring(0, ret.lastIndexOf("|")-1).trim(): ret;
	}
	
	public Integer getDateofmanufacture(){
		// The JSON year wins; otherwise the year is taken from the build or compliance date in the
		// description.
		String value = Helper.getJsonValue(this.json, "Analytics_Year");
		return value==null? this._getDateofmanufacture(): Helper.getYear(value);
	}
	
	
	private Integer _getDateofmanufacture(){
		String value = this.getPartOfDescByKeyword(date_of_manufacture);
		if(value!=null)
			return Helper.getYear(value);

		return null;
	}
	
	public String getColour(){
		String c = this.getPartOfDescByKeyword(colour);
		// Only the first word is kept, so "Red Metallic" gives "Red".
		return c==null? null: c.trim().split(" ")[0].trim();
	}
	
	public Model getModel(){
		String value = Helper.getJsonValue(this.json, "Analytics_Model");
		return value==null? this._getModel(): new Model(value);
	}

	private Model _getModel(){
		try{
			// With title "Toyota Corolla 2015 Sedan" and manufacture "Toyota", the rest is
			// "Corolla 2015 Sedan"; if Helper.isStringIsNumber accepts "2015", words are collected
			// until "Sedan" and the model is "Corolla 2015". Running out of words gives null, and
			// a missing title or manufacture ends in the catch and null.
			String afterManufacture = this.item.getTitle().substring(
					this.item.getTitle().indexOf(this.item.getManufacture().getName())+this.item.getManufacture().getName().length()
					).trim();
			String model = "";
			for(String value: afterManufacture.split(" ")){
				if(!Helper.isStringIsNumber(value) && !model.isEmpty())
					return new Model(model.substring(1));
				model +=" "+ value;
			}
			return null;
		}catch(Exception ex){
			LOG.error(String.format("###Error: %s","Unable to determine the model"));
			return null;
		}
		
	}
	
	public Manufacture getManufacture(){	
		// Both keys go to Helper.getJsonValue as one comma-joined string.
		String value = Helper.getJsonValue(this.json, "Analytics_Make,Analytics_Brand");
		return value==null? this._getManufacture(): new Manufacture(value);
	}

	private Manufacture _getManufacture(){
		try{
		// The first non-numeric title word with "|" removed is taken, so "2015 Toyota Corolla"
		// gives "Toyota".
		for(String value: this.item.getTitle().split(" ")){
			value=value.replace("|", "");
			if(!Helper.isStringIsNumber(value))
				return new Manufacture(value);
		}
		return null;
		}catch(Exception ex){
			LOG.error(String.format("###Error: %s","Unable to determine the manufacture"));
			return null;
		}
	}
	
	public String getType(){
		// Vehicles read the fuel type label; other items use the digits in parentheses in the
		// title, so "Drill Set (12)" becomes "12)" after the first replace and "12" after the
		// second.
		return item.getIsvehical() ?
		this.getPartOfDescToNextLabel(type):
			item.getTitle().matches(".*\\([0-9]+\\).*")? 
					item.getTitle().replaceAll(".*\\(", "").replaceAll("\\).*", "") : null;
	}

	public String getDrivetype(){
		return this.getPartOfDescByKeyword(drivetype);
	}

	public Integer getEngine(){
		// Cylinders are read as a whole number from the text after the label.
		String tagText = this.getPartOfDescByKeyword(engine);
		if(tagText!=null)
			return Helper.getLong(tagText).intValue();
		return null;
	}

	public Integer getGears(){
		// Reads the transmission label, not the gears constant, and takes the text up to the next
		// label before converting it to a number.
		String tagText = this.getPartOfDescToNextLabel(drivetype);
		if(tagText!=null)
			return Helper.getLong(tagText).intValue();
		return null;
	}

	public Integer getKilometres(){
		String tagText = this.getPartOfDescByKeyword(kilometres);
		if(tagText!=null)
			return Helper.getLong(tagText).intValue();
		return null;
	}
	
	public String getAdditionalDetail(){
		// A leading "|" left from a line break is dropped.
		String tagText = this.getPartOfDescToNextLabel(additionalDetail);
		return tagText!=null && tagText.startsWith("|")? tagText.substring(1): tagText;
	}
	
	public Date getEnds(){
		String value = Helper.getJsonValue(this.json, "Target_EarliestLotEndDateTimetion");
		try {
			// The value must be twelve digits: year, month, day, hour and minute; anything else is
			// logged and gives null.
			return value == null ? null:new SimpleDateFormat("yyyyMMddHHmm").parse(value);
		} catch (ParseException ex) {
			LOG.error(String.format("###EndTime: %s, Error: %s", value, Helper.exceptionToString(ex)));
			return null;
		}
	}
	
	public Long _getItemid(){

		// The href holds an encoded path with "%2f" written as "&#37;2f"; the third segment is the
		// id. It gets the same "9" prefix as getItemid.
		return Helper.getLong("9"+getBodyNamedTagPropertyValueById("a", "PageLink-SignIn", 
				href).split("&#37;2f")[2].replace("-", ""));

	}
	
	public String getTitle(){
		String value = Helper.getJsonValue(this.json, "name");
		return value==null? this._getTitle():value;
	}

	public Long getItemid(){
		String value = Helper.getJsonValue(this.json, "sku");
		// The sku has its dashes removed and gets a "9" prefix, so "12-345" becomes 912345.
		return value==null? this._getItemid(): Helper.getLong("9"+value.replace("-", ""));
	}

	public String getDescription(){
		// Takes the text between the description div start and the next "</div>", turns html line
		// breaks into "|", strips the remaining tags and normalises it, then removes a leading
		// "DESCRIPTION" heading.
		String description = Helper.splitTopLevel(getBody(), desc_start, item_end+"div>");
		description = Helper.replaceAllHtmlNewLineTags(description, "|");
		description = description.replaceAll("<([.[^><]])*>", "");
		description = Helper.getNormalisedString(description);
		if(description!=null && description.startsWith("DESCRIPTION"))
		{
			description = description.substring("DESCRIPTION".length()).trim();
		}
		return Helper.replaceAllHtmlNewLineTags(description, "|");
	}

	public ListJpaEntity<Image> getImages(){
		LOG.info(String.format("###Loaded %s images", Helper.count(item.getImageList())));
		// Starting from the stored list and checking each url with a data-less Image means images
		// already saved are not downloaded again.
		ListJpaEntity<Image> list = new ListJpaEntity<>(item.getImageList());
		String text = getTopLevelNamedTagTextByClass("div", image_thumbs_wrapper_class);
		if(text!=null)
			for(String url: new HtmlParser(text).
					getBodyNamedTagPropertyValueByProperty("img", "src", img_value)){
				// Urls without a scheme get "http:", html entities are unescaped, and "&s=gt" is
				// swapped for "&s=gl" before download.
				url = (url.startsWith("http") ? "":"http:")+ StringEscapeUtils.unescapeHtml(url).replace("&s=gt", "&s=gl");
				if(!list.exists(new Image(item, url, null)))
					try {
						byte[] data = Helper.getImage(url);
						if(data!=null){
							Image image = new Image(item, url, data);
							// Only images that pass isValid are kept; an IOException is printed
							// and the loop moves on to the next url.
							if(image.isValid()) list.add(image);
						}else{
							LOG.error(String.format("###Cannot load image from url=%s. Item: %s", url, item.getEbayitemid()));
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
			}
		return list;
	}

	public ListJpaBid getBids(){
		ListJpaBid list = new ListJpaBid();
		String text = this.getTopLevelNamedTagTextByProperty("div", "title", "Bidding History");
		// Only the first tbody inside the Bidding History div is read.
		text = Helper.split(text, "<tbody", "</tbody>").stream().findFirst().orElse(null);
		if(text!=null && !text.isEmpty()){
			List<String> names = Helper.split(text, "<th", "</th>");
			List<String> bids = Helper.split(text, "<td", "</td>");

			// Each bid row spans four td cells: cell 0 holds the time, cell 1 the amount and cell
			// 2 the second Bid argument, while the bidder name comes from the row's th; no th
			// cells means no bids.
			for (int j=0, i=0; names.size()>0 && i < bids.size(); i+=4) {
				Bid bid = new Bid(Helper.getTagText(names.get(j++)), Helper.getTagText(bids.get(i+2)));
				bid.setValue(Helper.getMoney(bids.get(i+1).replaceAll("<([.[^><]])*>", "")));
				String date = Helper.getTagText(bids.get(i)).replaceAll("<([.[^><]])*>", "").replaceAll("([\\t\\n\\r]*)", "");
				try {
					// A time that does not match the pattern leaves the bid without a time rather
					// than dropping it.
					bid.setTime(new SimpleDateFormat("dd/MM/yyyy hh.mm.ss a z").parse(date));
				} catch (ParseException ex) { }
				bid.setItem(item);
				// Bids equal to one already in the list are skipped.
				if(!list.contains(bid))
	                list.add(bid);
			}
		}

		// Side effect on the item: the JSON starting bid, or else the first bid's value, becomes
		// the start price; the constructor later overwrites it through getStartPrice.
		String value = Helper.getJsonValue(this.json, "Analytics_StartingBid");
		if(value!=null)
				this.item.setStartprice(Helper.getMoney(value));
			else if(list.size()>0)
					this.item.setStartprice(list.get(0).getValue());
		return list;
	}
	/**
	 * read the keywords meta content
	 * @return keywords array
	 */
	private String[] getKeywordContent(){
		// Reads the content attribute of the keywords meta tag and splits it on commas, or returns
		// null when the tag is missing.
		String keywordContent = getMeta(keywords);
		if(keywordContent!=null)
			keywordContent = new HtmlParser(keywordContent).getPropertyValue("content");
		return keywordContent!=null? keywordContent.split(","):null;
	}

	/**
	 * find tag title and extract the text inside between it
	 * @return title
	 */
	private String _getTitle(){
		String title = this.getTagByTag("title");
		return Helper.getNormalisedString(title);
	}

	public Double getBuynow(){
		// The raw JSON value's text is handed to Helper.getMoney, so both number and string prices
		// are accepted.
		JsonValue val = this.json!=null && this.json.containsKey("price") ? this.json.get("price"):null;
		return val==null? null: Helper.getMoney(val.toString());
	}

	public Double getStartPrice(){
		String value = Helper.getJsonValue(this.json, "Analytics_StartingBid");
		return value==null? this._getStartPrice(): Helper.getMoney(value);
	}

	private Double _getStartPrice(){
		// Falls back to the value of the last bid in the stored list, or null when there are none.
		return this.item.getBidList().size()>0? this.item.getBidList().get(this.item.getBidList().size()-1).getValue():null;
	}

	public Condition getCondition(){
		String value = Helper.getJsonValue(this.json, "Condition");
		// A missing condition becomes "N/A" rather than null.
		return new Condition(value==null? "N/A": value);
	}

	public Category getCategory(){
		if(json==null)
			return null;
		List<String> list = new ArrayList<>();
		// A category is built only when both ParentCategory and category are present, with the
		// parent first in the list.
		if(this.json.containsKey("ParentCategory"))
			list.add(this.json.getString("ParentCategory"));
		if(this.json.containsKey("category"))
			list.add(this.json.getString("category"));
		if(list.size()>1){
			return new Category(this.itemController!=null? this.itemController.
					getCategoryJpaController(): null, null, list);
		}
		return null;
	}

	public static boolean isEnded(String html){
		// An item counts as ended when the span with that id contains the bidding-ended message.
		String tagText = getNamedTagTextById(html, "span", bidding_has_ended_id);
		return tagText!=null && tagText.contains(bidding_has_ended);
	}

	public static String getEndedItemUrl(String html){
		// Gives the href of the link inside the td of that class, or null when the cell is absent.
		String tagText = getTopLevelNamedTagTextByClass(html, "td", bidding_has_ended_class);
		return tagText!=null ? getBodyNamedTagPropertyValue(tagText, "a", "href"):null;
	}
	
	public Location getLocation(){
		if(this.json!=null){
			try {
				// The location strings come from the JSON array; a missing key gives null and any
				// conversion error is logged and gives null.
				if(this.json.containsKey("Target_EarliestLotLocations")){
					return new Location(null, Helper.convertToStringArray(
							this.json.getJsonArray("Target_EarliestLotLocations")));
				}else{
					return null;
				}
			} catch (Exception ex) {
				LOG.error(String.format("###Error: %s", Helper.exceptionToString(ex)));
				return null;	
			}
		}else{
			LOG.error(String.format("Location cannot be extracted for grays item %s", item.getEbayitemid()));
			return null;
		}	
	}

	public Double getFixedPrice(){
		// Parses the bids again on each call, which also resets the item's start price, and
		// returns the value of getMaxId's bid, or 0.0 with no bids.
		if(this.getBids().size()>0)
			return this.getBids().getMaxId().getValue();
		return 0.0d;
	}

	private Boolean getIsVehical(){
		if(item.getCategory()!=null){
			for(Category  cat: item.getCategory().getCategoryList()){
				// A category counts as a vehicle when its name contains any of the listed words;
				// no category means false.
				if(Helper.containsAny(cat.getName(), vehical.split(","))) 
					return true;
			}
		}
		return false;
		
	}

	private Boolean getEnded(){
		String value = Helper.getJsonValue(this.json, "LotStatus");
		// A LotStatus of "open" in any case gives false, any other value true, and a missing
		// status null.
		return value==null? null: !value.equalsIgnoreCase("open");
	}

	private Boolean getIsSoldRegistered(){
		String addDet = getAdditionalDetail();
		// True only for vehicles whose additional detail holds none of the unregistered phrases
		// and contains a date; everything else is false.
		return this.item.getIsvehical() && addDet!=null ? 
				(!Helper.containsAny(addDet, isSoldRegistered.split(",")) && Helper.hasDate(addDet)) : false;
	}

}
