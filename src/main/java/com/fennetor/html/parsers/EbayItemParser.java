/*
 * Builds one Item from an eBay item page. The constructor swaps in the final page when the listing
 * has ended, reads the item id, merges with any stored copy through the JPA controller, then fills
 * each field from its own extractor. Most extractors go through getTag, which finds a spec-table
 * label and returns the cleaned cell text or null, so a missing field becomes null rather than an
 * error. getBids and getImages fetch more pages over HTTP, and both read the item, so the
 * constructor's order matters.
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
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a few item from ebay web site.
 * http://www.ebay.com
 *
 * Notes: This class uses special requests to ebay
 * 	http://www.ebay.com/itm/<item_id>?orig_cvip=true
 */
public final class EbayItemParser extends HtmlParser implements ItemParser {

	private final static Logger LOG = LoggerFactory.getLogger(EbayItemParser.class);
	
	/**
	 * Used to look up the stored copy of the item and, in getCategory, to reach the category
	 * controller; when null, no merge happens and no category is built.
	 */
	protected ItemJpaController itemController;

	/**
	 * The item being filled; the constructor replaces it with the merged result, and getImages,
	 * getBids and getLocation read it, so they must run after that.
	 */
	private Item item = null;
	//Tags
	private static final String country =  Locale.getDefault().getDisplayCountry();
	private static final String description = "description";
	/**
	 * Three meta names joined by '|' as alternatives, so a meta tag with any of them is accepted.
	 */
	private static final String keywords =  "keywords|og:title|twitter:title"; //for html5
	private static final String condition_tag_id = "vi-itm-cond";
	private static final String bids_link_id = "vi-VR-bid-lnk";
	private static final String show_auto_bids = "&showauto=true";
	private static final String findresulttitle = "findresulttitle";
	private static final String contentValueFont = "contentValueFont";
	private static final String href = "href";
	private static final String aid = "&amp;aid=";
	private static final String bidder_score_id = "feedBackScoreDiv3";
	private static final String itempropid = "prcIsum";
	private static final String startprice = "prcIsum_bidPrice";
	private static final String price = "price";
	private static final String desc_tag = "iframe div";
	private static final String desc_id = "desc_ifr vi-desc-maincntr vi-desc-maincntr";
	private static final String canonical = "<link rel=\"canonical\"(.*?)>";
	private static final String class_vi_tm_left = "vi-tm-left";
	private static final String class_location = "sh-loc";
	private static final String category = "<li class=\"bc-w\"(.*?)</li>|<li itemprop=\"itemListElement\"(.*?)</li>";
	private static final String item_location_text = "Item location:";

	public final static String item_end = "</";
	public final static String maxImageUrl_start = "\"maxImageUrl\":";
	public final static String maxImageUrl_end = ",";
	public final static String reservemet_class = "rsvnm";
	public final static String reservemet_false_text = "Reserve not met";
	public final static String manufacture = "Manufacturer:";
	public final static String date_of_manufacture = "Date of Manufacture:";
	public final static String model = "\tModel:";
	public final static String registration = "\tRegistration Number:";
	public final static String kilometres = "Kilometres:";
	public final static String gears = "\tGears:\t";
	/**
	 * Parentheses are escaped because getTag builds a regular expression from the label.
	 */
	public final static String engine = "Engine Capacity \\(cc\\):";
	public final static String start_type = "\tStart Type:";
	/**
	 * Labels with a leading tab match only when a tab comes right before them, so "\tType:" does
	 * not hit the "Type:" inside "Start Type:" or "Drive Type:".
	 */
	public final static String type = "\tType:";
	public final static String colour = "Colour:";
	public final static String drivetype = "\tDrive Type:";
	public final static String tdTagClassLabel = "<td class=\"attrLabels\">\t\t\t\t\t\t\t\t\t \t\t\t";
	public final static String date_of_first_registration = "\tDate of 1st Registration:";
	/**
	 * Used as a pair by getReserveMet: a match starts after '>' plus any line breaks and ends at
	 * "Reserve not met", more line breaks and '<'.
	 */
	public final static String reserver_not_met_start = ">([\\t\\n\\r]*)";
	public final static String reserver_not_met_end = "Reserve not met([\\t\\n\\r]*)<";
	public final static String bidding_has_ended = "Bidding has ended on this item.";
	public final static String bidding_has_ended_id = "w1-3-_msg";
	public final static String bidding_has_ended_class = "img img140";

	/**
	 * Throws ParserException when the page yields no item id; otherwise the finished item is read
	 * with getItem.
	 */
	public EbayItemParser(String html, ItemJpaController itemController) throws ParserException {
		// getValidHtml is static because it runs inside the super call, before any instance state
		// exists.
		super(getValidHtml(html));
		this.itemController = itemController;
		/*
		 * get item
		 * check item not null
		 * merge
		 * update item attributes
		 */
		this.item = new Item();
		item.setSource("ebay");
		// The id must be set first: hasItemId checks it and the controller looks up the stored
		// item by it.
		item.setEbayitemid(getItemid());
		
		if (!item.hasItemId()){
			LOG.info(String.format("###ebay item is null"));
			throw new ParserException("ebay item is null");
		}
		
		// With a controller, the stored item is merged in; the setters below then overwrite the
		// scraped fields, and getImages starts from whatever image list the merged item holds.
		if (this.itemController !=null){
			//Note: looking db for item, that has ebay itemid.
			item = item.merge(this.itemController.load(item));
		}else{
			LOG.info(String.format("###itemJpaComtroller is null"));
		}
		
		/*
		 * Update
		 */
		
		item.setTitle(getTitle());
		item.setCategory(getCategory());
		item.setCondition(getCondition());
		item.setLocation(getLocation());
		item.setBuynow(getBuynow());
		item.setDescription(getDescription());
		item.setEnds(getEnds());
		// getBids also writes the reserve flag onto item, so it has to run after the merge has
		// replaced item.
		item.setBidList(getBids());
		
		item.setColour(getColour());
		// getDateofmanufacture may fall back to getTitle, which reads the page title a second
		// time.
		item.setDateofmanufacture(getDateofmanufacture());
		item.setDrivetype(getDrivetype());
		item.setEngine(getEngine());
		item.setGears(getGears());
		item.setKilometres(getKilometres());
		item.setType(getType());
		item.setModel(getModel());
		item.setManufacture(getManufacture());
		
		item.setStartprice(getStartPrice());
		item.setFixedprice(getFixedPrice());

		item.setImageList(getImages());
		item.setUrl(EbayItemsParser.getBaseUrl().replace("<id>",String.valueOf(item.getEbayitemid()))); //fill base url
	}

	/**
	 * If the page says bidding has ended, fetches the page linked from the ended notice; a failed
	 * fetch is logged, and a null result falls back to the html given.
	 */
	public static String getValidHtml(String html) {
		String _html=null;
		if (isEnded(html)){
			try {
				_html = Helper.getHttpPage(getEndedItemUrl(html));
			} catch (Exception ex) {
				LOG.error(String.format("###Error: %s", Helper.exceptionToString(ex)));
			}
		}
		return _html==null?html:_html;
	}
	
	@Override
	public Item getItem(){
		return item;
	}

	//TODO: replace with regex
	private String getTag(String tag){
		// Looks for the first block from the label to "</td>" and keeps the text between '>' and
		// "</h". If that fails or is empty, it retries with the block ending at "</tr>" and takes
		// the first span's text. The chosen text has its tags stripped and is normalised; any
		// exception, including no match, gives null.
		String ret=null;
		try{
			List<String> text = Helper.splitRegEx(this.html, tag +" "+ "([\\t\\n\\r]*)"+"</td>", "</td>");
			try{
				text.set(0, Helper.splitRegEx(text.get(0), ">", "</h").get(0));
			}catch(Exception e){
				text=null;
			}
			// Second layout: label and value share a row and the value sits inside a span.
			if ((text == null) || (text.isEmpty())||(text.get(0).isEmpty())){
				//get 2nd version
				text = Helper.splitRegEx(this.html, tag +" "+ "([\\t\\n\\r]*)"+"</td>", "</tr>");
				text = Helper.getFirstChildTagText(text, "span"); //get text is exists
			}
			ret=text.get(0);
			ret= Helper.getNormalisedString(Helper.replaceAllBetweenTags(ret));
		}catch(Exception e){			
		}
		return ret;
	}

	/*
	 * Get date of manufacture
	 */
	@Override
	public Integer getDateofmanufacture(){
		// Tries the manufacture label, then first registration, then a year in the title; once a
		// label's text is found its parsed year is returned, even when that year is null.
		String value = getTag(date_of_manufacture);
		if (value!=null) return Helper.getYear(value);
		
		value = getTag(date_of_first_registration);
		if (value!=null) return Helper.getYear(value);
		
		//still nothing then check in title
		return Helper.getYear(getTitle());	
	}

	/*
	 * Get colour
	 */
	@Override
	public String getColour(){
		return getTag(colour);
	}

	@Override
	public Model getModel(){
		String name = getTag(model);
		// Wrapped in an entity only when the label was found; a missing label gives null, not an
		// empty Model.
		return (name==null)?null:new Model(name);
	}

	@Override
	public Manufacture getManufacture(){
		String name = getTag(manufacture);
		return (name==null)?null:new Manufacture(name);
	}


	@Override
	public String getType(){
		return  getTag(type);
	}

	@Override
	public String getDrivetype(){
		return getTag(drivetype);
	}

	@Override
	public Integer getEngine(){
		// The cell text is parsed by Helper.getLong and narrowed to int; a missing label gives
		// null.
		String tagText = getTag(engine);
		if (tagText!=null) return Helper.getLong(tagText).intValue();
		return null;
	}


	/*
	 * Get number of gears
	 */
	@Override
	public Integer getGears(){
		String tagText = getTag(gears);
		if (tagText!=null) return Helper.getLong(tagText).intValue();
		return null;
	}

	/*
	 * Get kilometres
	 */
	@Override
	public Integer getKilometres(){
		// Same parse as getEngine; a value above Integer.MAX_VALUE wraps when narrowed by
		// intValue.
		String tagText = getTag(kilometres);
		if (tagText!=null) return Helper.getLong(tagText).intValue();
		return null;
	}

	@Override
	public boolean getReserveMet(HtmlParser parser){
		// Reads the bids page passed in, not this page; the reserve counts as met when no "Reserve
		// not met" text is found, and also when the split returns null.
		List<String> list = Helper.splitRegEx(parser.html, reserver_not_met_start, reserver_not_met_end);
		return (list==null)||(list.size()<=0)?true:false;
	}

	@Override
	public Date getEnds() {
		// Joins the text of each inner tag of the time-left span with spaces, drops parentheses,
		// and parses the result as a date; a missing span or no inner tags gives null.
		String tagText = getTopLevelNamedTagTextByClass("span",class_vi_tm_left);
		String ret="";
		if (tagText != null){
			List<String> array = Helper.split(tagText, "<", "</");
			if (array.size()>0){
				for (String s : array) {
					tagText = Helper.getTagText(s);
					// Skips fragments that still hold markup, so only plain text pieces are
					// joined.
					if ((tagText != null) && (!tagText.isEmpty()) && (!tagText.contains("<"))){
						tagText=tagText.replace("(","");
						tagText=tagText.replace(")","");
						ret+=" "+tagText;
					}
				}
				return Helper.getDate(ret.trim());
			}
		}
		return null;
	}

	@Override
	public Long getItemid(){
		Long itemid=null;
		//example: <link rel="canonical" href="http://www.ebay.com/itm/160787145554">
		String url = Helper.getFirstRegExMath(this.html, canonical);
		if (url!=null){
			String str = new HtmlParser(url).getPropertyValue(href);
			if (str != null){
				//extract number out from string
				//<link rel="canonical" href="http://www.ebay.com/bhp/btu-meters">
				str = str.split("/")[(str.split("/").length-1)];
				itemid = Helper.getLong(str);
			}
		}
		return itemid;
	}

	@Override
	public String getDescription(){
		// Takes the description block by tag and id and strips all markup inside it.
		return Helper.replaceAllBetweenTags(this.getBodyNamedTagTextById(desc_tag, desc_id));
	}

	@Override
	public ListJpaEntity<Image> getImages(){
		// Each URL found is checked against this list before downloading, so images already held
		// by the merged item are not fetched again.
		LOG.info(String.format("###Loaded %s images", Helper.count(item.getImageList())));
		ListJpaEntity<Image> list = new ListJpaEntity<Image>(item.getImageList());
		for(String url: Helper.split(this.html, maxImageUrl_start, maxImageUrl_end)){
			url = url.replace("u002F", "").replace(maxImageUrl_start, "").replace(",", "").replace("\\", "/").replace("\"","");
			//Test to avoid duplication or invalid images
			if (url.equalsIgnoreCase("null")) continue; //the url image does not exist
			if (!list.exists(new Image(item, url,null))){
				try {
					byte[] data = Helper.getImage(url);
					Image image = new Image(item,url,data);
					// Only images that download and pass isValid are added; an IOException skips
					// that URL and the loop goes on.
					if (image.isValid()) list.add(image);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return list;
	}

	/*
	 * Get bids - returns parseable list
	 */
	@Override
	public ListJpaBid getBids(){
		// Follows the bid-history link with auto bids shown, for up to three attempts. The first
		// attempt that gets through the page ends the loop. An unknown host retries without
		// logging, and other errors are logged and retried. No link means an empty list.
		ListJpaBid list = new ListJpaBid();

		String name = getBodyNamedTagPropertyValueById("a", bids_link_id, "href");
		if (name!=null){
			for (int attempt=0; attempt<3; attempt++){//try to get bid three times if exception occurs 
				try{
					HtmlParser bidsHtml = new HtmlParser(Helper.getHttpPage(name+show_auto_bids).replace("\n", "").replace("\r", ""));
					item.setReservemet(getReserveMet(bidsHtml));

					//returns up to numbers of bidders
					List<String> bids = Helper.removeNonURL(bidsHtml.getBodyNamedTagPropertyValueByClass("a", findresulttitle, href));

					//get bid price and time of bids
					List<String> values = bidsHtml.getBodyNamedTagTextByClass("td", contentValueFont);

					//get bidders score
					List<String> scores = bidsHtml.getBodyNamedTagsTextById("a", bidder_score_id);

					// Row i pairs bids[i] and scores[i] with values[2i] for the amount and
					// values[2i+1] for the time, so the second bidder (i = 1) uses cells 2 and 3.
					for (int i =0; i <bids.size(); i++){//use index as each bidder is connected to each bid
						String bidurl = bids.get(i);
						try{
							// The query string of the bidder link is wrapped as text so the bidder
							// name can be cut out of it.
							HtmlParser bidderHtml = new HtmlParser(new URL(bidurl).getQuery());
							// Bidder name is the query text between "&amp;aid=" and the next "&".
							String bidder =  bidderHtml.getTextBetweenTags(aid, "&");
							String score=scores.get(i);

							Bid bid = new Bid(bidder, score);

							//Bid values
							//value is in the last span tag or, if none, the text after the last tag
							String value = new HtmlParser(values.get(i*2)).getLastNamedTagText("span");
							Double val = Helper.getMoney(((value==null)?values.get(i*2).substring(values.get(i*2).lastIndexOf(">")+1):value));
							bid.setValue(val);

							//Bid date
							bidsHtml = new HtmlParser(values.get((i*2)+1));
							// Reusing bidsHtml here does not affect later rows, because the row
							// lists were already extracted. With a span, the time is the first two
							// spans joined by a space; without one, it is the text after the last
							// '>'.
							value=bidsHtml.getNamedTagText("span");
							value=((value==null)?bidsHtml.html.substring(bidsHtml.html.lastIndexOf(">")+1):value+" "+bidsHtml.getNamedTagText("span", 1)); //if null take value from string
							bid.setTime(Helper.getDate(value.trim()));

							//fill item
							bid.setItem(item);

							//add to the list
							if (!list.contains(bid))
								list.add(bid);
						}catch(Exception ex){
							// An error in one row drops only that bid; other rows still load.
							ex.printStackTrace();
						}
					}
					// A pass through the page ends the retry loop even when some rows failed.
					break;
				}catch(UnknownHostException e){
				}catch(Exception ex){
					LOG.error(String.format("###Error: %s", Helper.exceptionToString(ex)));
				}
			}
		}
		return list;
	}

	private String[] getKeywordContent(){

		// Splits the content attribute of the keywords, og:title or twitter:title meta on commas;
		// null when the meta or its content is absent.
		String str = getMeta(keywords);
		if (str!=null) str=new HtmlParser(str).getPropertyValue("content");
		if (str!=null){
			return str.split(",");
		}
		return null;
	}

	private String[] getKeywordContentHtml(){

		// Same as getKeywordContent but from the description meta, used only as a fallback title
		// source.
		String str = getMetaHtml(description);
		if (str!=null) str=new HtmlParser(str).getPropertyValue("content");
		if (str!=null){
			return str.split(",");
		}
		return null;
	}

	private final static String[] EBAY_TITLE_TAGS = {"<title>",  "</title>"};

	@Override
	public String getTitle(){
		// The page title wins when present: "Red bike 250 | eBay" gives "Red bike 250 ", cut
		// before the first '|' with the trailing space kept. Otherwise the keyword meta, then the
		// description meta, supply comma parts. The first part is used, or all parts merged when
		// it is empty, again cut at '|'.
		String[] content = getKeywordContent();
		String ebayTitle = new HtmlParser(this.html).getTextBetweenTags(EBAY_TITLE_TAGS[0],  EBAY_TITLE_TAGS[1]);
		if (ebayTitle != null){
			//remove everything to the right '|'
			return ebayTitle.split("\\|")[0];
		}
		
		if (content==null) content = getKeywordContentHtml();  //Get title from keywords
		if (content!=null){
			String t = (content[0].length()>0?content[0]:Helper.mergeList(content));
			return (t==null)?null:t.split("\\|")[0];
		}
		
		return null;
	}

	@Override
	public Double getBuynow(){
		// The span of a fixed "Price:"; an auction has none.
		return Helper.getMoney(this.getNamedTagTextById("span",itempropid));
	}

	@Override
	public Double getFixedPrice(){
		// Picks the span whose data-detail or itemprop property is "price"; getStartPrice reads
		// the bid-price span instead.
		return Helper.getMoney(this.getNamedTagTextByTagProperty("span","data-detail|itemprop", price));
	}

	@Override
	public Double getStartPrice() {
		return Helper.getMoney(this.getNamedTagTextById("span", startprice));
	}

	@Override
	public Condition getCondition(){
		String name = getBodyTagTextById(condition_tag_id);
		// Keeps the text after the last '>' of the condition element, so markup nested around the
		// value is dropped.
		return new Condition(Helper.lastStringSplitValue(name, ">"));
	}

	@Override
	public Category getCategory(){
		List<String> list;
		//get breadcrumb list
		list = Helper.removeEmpty(Helper.replaceAllBetweenTagsList(Helper.getFirstChildTagText(Helper.getRegExMath(this.html, category),"a")));
		// A single entry or no controller gives null; otherwise the category entity is built from
		// the whole path list through the category controller.
		if (list.size()>1 && itemController!=null){
			return new Category(itemController.getCategoryJpaController(),null, list);
		}
		return null;
	}
	
	//Bidding has ended on this item.
	public static boolean isEnded(String html) {
		// Ended only when the message span exists and contains the exact ended text.
		String tagText = getNamedTagTextById(html,"span",bidding_has_ended_id);
		return (tagText!=null)&&(tagText.contains(bidding_has_ended));
	}
	
	//get item url from html page
	public static String getEndedItemUrl(String html) {
		// The link is the first anchor href inside the td with class "img img140"; null when that
		// cell is absent.
		String tagText = getTopLevelNamedTagTextByClass(html,"td",bidding_has_ended_class);
		return (tagText!=null)?getBodyNamedTagPropertyValue(tagText, "a", "href"):null;
	}
	//<div class="u-flL iti-act-num itm-loc-with-name"></div>
	//<div class="sh-loc" pcguid="4131127536889">Wirral, Merseyside, United Kingdom</div>
	//<td  class="msku-sel-val" >Wirral, Merseyside, United Kingdom</td>
	//<td style="padding:4px 4px 4px 5px">Wirral, Merseyside, United Kingdom</td>
	//<td colspan="3">Wirral, Merseyside, United Kingdom</td>
	//<tr><td width="90px"><b class="g-b">
	//		Item location:
	//	</b></td>
	//<td >Reading, Berkshire, United Kingdom</td>
	
	@Override
	public Location getLocation(){
		// The search regex runs from "Item location:" to the country name of the JVM's default
		// locale, so the label is found only when the page's country text matches that name, e.g.
		// "United Kingdom" under an en_GB default.
		try{
			//Option 1
			String location = getTagByText(item_location_text+"(.*?)"+country);
			// Option 1 expects the value in the tag after the label; option 2 takes the last text
			// segment inside the match, after its last '>'.
			String tagText = getNextSiblingTagText(location);
			if (tagText==null){
				//Option 2
				List<String> tags = Helper.splitRegEx(location, ">", "</");
				tagText = ((tags==null)|(tags.size()==0))?null:tags.get(tags.size()-1);
				String[] locs = tagText.split(">");
				tagText = ((locs==null)|(locs.length==0))?tagText:locs[locs.length-1];
			}			
			if (tagText==null){
				LOG.error(String.format("Location cannot be extracted %s",item.getEbayitemid()));
				return null;
			}
		
			// "Reading, Berkshire, United Kingdom" splits into three parts, and blank parts are
			// removed before the Location is built; any exception is logged and gives null.
			String[] list = tagText.split(",");
			if (list.length<=0) return null;

			list = Helper.removeEmpty(list);  //remove empty lines
			return new Location(null, list);
		}catch (Exception ex){
			LOG.error(ex.getMessage(), ex);
			return null;
		}
	}
}
