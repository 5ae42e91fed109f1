/*
 * A JPA entity for one auction listing, also XML-bindable, that maps persisted columns
 * (description, source, eBay item id, prices, end time, reconciliation time and links to
 * condition, location, category, model and manufacture) next to transient fields held only in
 * memory. The current price, the sold flag and the ended flag are worked out on each call from the
 * bid list, the reserve flag and the end date. merge folds another copy of the same listing into
 * this one, keeping this item's values and filling its gaps. setLastUpdated writes into
 * lastreconciled, which the named queries use to pick items due for reconciliation.
 */
package com.fennetor.db.entity;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.listener.SaveOrUpdateDateListener;
import com.fennetor.utils.Helper;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@EntityListeners(SaveOrUpdateDateListener.class)
@XmlRootElement
@NamedQueries({
		// findByTitle uses LIKE, so callers may pass wildcard patterns, while findByExactTitle
		// needs equality. The two reconciling queries count or list items of one source whose
		// lastreconciled is null or older than the given timestamp, the list ordered by
		// lastreconciled. isPriceBelowAvg selects from a database function with one positional
		// parameter.
		@NamedQuery(name = "Item.findByTitle", query = "SELECT a FROM Item a WHERE a.title like :title"),
		@NamedQuery(name = "Item.findAll", query = "SELECT i FROM Item i"),
		@NamedQuery(name = "Item.findById", query = "SELECT i FROM Item i WHERE i.id = :id"),
		@NamedQuery(name = "Item.findEbayItemId", query = "SELECT i FROM Item i WHERE i.ebayitemid = :id"),
		@NamedQuery(name = "Item.findByExactTitle", query = "SELECT i FROM Item i WHERE i.title = :title"),
		@NamedQuery(name = "Item.findByCategoryid", query = "SELECT i FROM Item i WHERE i.categoryid = :categoryid"),
		@NamedQuery(name = "Item.findByDescription", query = "SELECT i FROM Item i WHERE i.description = :description"),
		@NamedQuery(name = "Item.findByConditionid", query = "SELECT i FROM Item i WHERE i.conditionid = :conditionid"),
		@NamedQuery(name = "Item.findByEnds", query = "SELECT i FROM Item i WHERE i.ends = :ends"),
		@NamedQuery(name = "Item.findCountNeedReconciling", query = "SELECT COUNT(i) FROM Item i WHERE (i.lastreconciled is null or i.lastreconciled < :timestamp) and i.source = :source"),
		@NamedQuery(name = "Item.findOneNeedsReconciling", query = "SELECT i FROM Item i WHERE (i.lastreconciled is null or i.lastreconciled < :timestamp) and i.source = :source ORDER BY i.lastreconciled"),
		@NamedQuery(name = "Item.findByBuynow", query = "SELECT i FROM Item i WHERE i.buynow = :buynow"),
		@NamedQuery(name = "Item.isPriceBelowAvg", query = "SELECT i FROM is_price_below_avg(?) i") })
public class Item extends JpaEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	@Column(length = 255)
	private String source;

	// Must be non-null; isValid and getInvalidDetails both check it.
	@Basic(optional = false)
	@Column(nullable = false, length = 65025)
	private String description;

	// mappedBy means each Bid's item field owns the foreign key; CascadeType.ALL saves and removes
	// bids together with the item.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "item", fetch = FetchType.LAZY)
	private ListJpaBid bidList;

	// Images share the bid list's rules, so each image's item must point here for the link to be
	// stored.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "item", fetch = FetchType.LAZY)
	private ListJpaEntity<Image> imageList;

	// Only MERGE cascades, so merging an item also merges its condition, but persisting a new item
	// does not persist a new condition. The same holds for location, category, model and
	// manufacture.
	@JoinColumn(name = "conditionid", referencedColumnName = "id")
	@ManyToOne(cascade = CascadeType.MERGE)
	private Condition condition;

	@JoinColumn(name = "locationid", referencedColumnName = "id")
	@ManyToOne(cascade = CascadeType.MERGE)
	private Location location;

	@JoinColumn(name = "categoryid", referencedColumnName = "id")
	@ManyToOne(cascade = CascadeType.MERGE)
	private Category category;

	// The column is non-null but the field starts null; merge's finally block sets it to false if
	// it is still null.
	@Basic(optional = false)
	@Column(columnDefinition = "boolean", nullable = false)
	private Boolean alertsent = null;

	// Chooses which format toString uses: true gives the longer vehicle layout.
	@Basic(optional = false)
	@Column(columnDefinition = "boolean", nullable = true)
	private Boolean isvehical = true;

	// Backed by a transient field that defaults to false and is never stored.
	public Boolean getIsSoldRegistered() {
		return isSoldRegistered;
	}

	public void setIsSoldRegistered(Boolean isSoldRegistered) {
		this.isSoldRegistered = isSoldRegistered;
	}

	// Defaults to 0 rather than null when no start price is known.
	@Basic(optional = true)
	private Double startprice = 0d;

	public Boolean getIsvehical() {
		return isvehical;
	}

	public void setIsvehical(Boolean isvehical) {
		this.isvehical = isvehical;
	}

	public Double getStartprice() {
		return startprice;
	}

	public void setStartprice(Double startprice) {
		this.startprice = startprice;
	}

	public Double getFixedprice() {
		return fixedprice;
	}

	public void setFixedprice(Double fixedprice) {
		this.fixedprice = fixedprice;
	}

	// The result is recomputed and cached in sold on every call. Example: bids exist, reservemet
	// is true and ends was yesterday with no ended override, so the result is true. With no bids
	// and no cached price it is false.
	public Boolean isSold() {
		this.sold = null != this.getCurrentprice() && isReservemet() && isEnded();
		return sold;
	}

	/**
	 * the current price is the value of the bid with the highest id, if there are
	 * any bids
	 */
	public Double getCurrentprice() {
		// With no bids, or a null list, the cached currentprice is left as it was, so it stays
		// null unless an earlier call set it.
		if (null != getBidList() && getBidList().size() > 0)
			currentprice = getBidList().getMaxId().getValue();
		return currentprice;
	}

	// Null means isEnded works the answer out from ends; a set value overrides that.
	@Transient
	private Boolean ended = null;

	public void setUrl(String url) {
		this.url = url;
	}

	@Transient
	private String additionalDetail = null;

	@Transient
	private String url = null;

	// Transient cache filled by getCurrentprice; it is never stored.
	@Transient
	private Double currentprice = null;

	// Transient cache written by isSold.
	@Transient
	private Boolean sold = false;

	@Transient
	private Double fixedprice = null;

	public String getUrl() {
		return url;
	}

	public Boolean isAlertsent() {
		return alertsent;
	}

	public void setAlertsent(Boolean alertsent) {
		this.alertsent = alertsent;
	}

	public String getAdditionalDetail() {
		return additionalDetail;
	}

	public void setAdditionalDetail(String additionalDetail) {
		this.additionalDetail = additionalDetail;
	}

	public Boolean isIsPriceBelowAvg() {
		return isPriceBelowAvg;
	}

	public void setIsPriceBelowAvg(Boolean isPriceBelowAvg) {
		this.isPriceBelowAvg = isPriceBelowAvg;
	}

	public Date getLastreconciled() {
		return lastreconciled;
	}

	public void setLastreconciled(Date lastreconciled) {
		this.lastreconciled = lastreconciled;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Manufacture getManufacture() {
		return manufacture;
	}

	public void setManufacture(Manufacture manufacture) {
		this.manufacture = manufacture;
	}

	public Integer getKilometres() {
		return kilometres;
	}

	public void setKilometres(Integer mileage) {
		this.kilometres = mileage;
	}

	public Integer getEngine() {
		return engine;
	}

	public void setEngine(Integer engine) {
		this.engine = engine;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		// Null is kept, and any other value is trimmed of surrounding whitespace.
		this.type = type == null ? type : type.trim();
	}

	public Integer getDateofmanufacture() {
		return dateofmanufacture;
	}

	public void setDateofmanufacture(Integer dateofmanufacture) {
		this.dateofmanufacture = dateofmanufacture;
	}

	public String getColour() {
		return colour;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}

	public Integer getGears() {
		return gears;
	}

	public void setGears(Integer gears) {
		this.gears = gears;
	}

	public String getDrivetype() {
		return drivetype;
	}

	public void setDrivetype(String drivetype) {
		// Trims the value like setType, and a null value is stored as null.
		if (null != drivetype)
			drivetype = drivetype.trim();
		this.drivetype = drivetype;
	}

	// Persisted with the default column mapping. merge only accepts a value that Helper.isYear
	// accepts.
	private Integer dateofmanufacture;

	// A null value counts as never reconciled in both reconciling queries.
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastreconciled = null;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Boolean isEnded() {
		// Without an override, an item with no end date counts as ended, as does one whose end
		// date is before now. Example: ends is one hour ago, so the result is true; ends is
		// tomorrow, so it is false.
		return ended == null ? getEnds() == null || getEnds().before(new Date()) : ended;
	}

	public void setEnded(Boolean ended) {
		this.ended = ended;
	}

	// Stored in the column named mileage as a bigint.
	@Basic(optional = true)
	@Column(columnDefinition = "bigint", nullable = true, name = "mileage")
	private Integer kilometres = null;

	private Integer engine = null;

	// Type, colour, gears and drive type are transient, so they are lost when an item is reloaded;
	// merge copies them from the other item when this one has none.
	@Transient
	private String type = null;

	@Transient
	private String colour = null;

	@Transient
	private Integer gears = null;

	@Transient
	private String drivetype = null;

	@JoinColumn(name = "modelid", referencedColumnName = "id")
	@ManyToOne(cascade = CascadeType.MERGE)
	private Model model;

	@JoinColumn(name = "manufactureid", referencedColumnName = "id")
	@ManyToOne(cascade = CascadeType.MERGE)
	private Manufacture manufacture;

	@Temporal(TemporalType.TIMESTAMP)
	private Date ends = null;

	// Stored as numeric(10,2), so prices are rounded to two decimals in the database.
	@Column(columnDefinition = "numeric(10,2)", precision = 10, scale = 2)
	private Double buynow;

	/**
	 * this is the ebay item id to uniquely identify the item in the ebay system
	 */
	@Basic(optional = false)
	@Column(columnDefinition = "bigint", nullable = false)
	private Long ebayitemid;

	@Column(length = 255)
	private String title;

	// Defaults to false; isSold needs it to be true.
	@Basic(optional = false)
	@Column(columnDefinition = "boolean", nullable = false)
	private Boolean reservemet = false;

	public Boolean isReservemet() {
		return reservemet;
	}

	public void setReservemet(boolean reservemet) {
		this.reservemet = reservemet;
	}

	public Item() {
		super();
	}

	public Item(Integer id) {
		super();
		this.id = id;
	}

	public Item(Integer id, String description) {
		this.id = id;
		this.description = description;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition conditionid) {
		this.condition = conditionid;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		// The title is normalised both on write and on read, so a stored value that was never
		// normalised still comes back normalised.
		return Helper.getNormalisedString(title);
	}

	public void setTitle(String title) {
		this.title = Helper.getNormalisedString(title);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		// Only the setter normalises; getSource returns the stored value as it is.
		this.source = Helper.getNormalisedString(source);
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getEnds() {
		return ends;
	}

	public void setEnds(Date ends) {
		this.ends = ends;
	}

	public Double getBuynow() {
		return buynow;
	}

	public void setBuynow(Double buynow) {
		this.buynow = buynow;
	}

	public ListJpaBid getBidList() {
		return bidList;
	}

	public void setBidList(ListJpaBid bidsList) {
		this.bidList = bidsList;
	}

	public ListJpaEntity<Image> getImageList() {
		return imageList;
	}

	public void setImageList(ListJpaEntity<Image> imageList) {
		this.imageList = imageList;
	}

	public Long getEbayitemid() {
		return ebayitemid;
	}

	public void setEbayitemid(Long ebayitemid) {
		this.ebayitemid = ebayitemid;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// Only the eBay item id feeds the hash: items equal by id share their stored eBay id.
		hash += (ebayitemid != null ? ebayitemid.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// Two items are equal when both have the same non-null database id, or when this item's
		// eBay id is non-null and matches the other's. Example: an unsaved copy with eBay id 42
		// equals a stored item with id 5 and eBay id 42.
		if (!(object instanceof Item)) {
			return false;
		}
		Item obj = (Item) object;

		if (null != id && null != obj.id && id.equals(obj.id))
			return true;

		if (null != ebayitemid && ebayitemid.equals(obj.ebayitemid))
			return true;

		return false;
	}

	@Override
	public boolean isValid() {
		// Location and category must be non-null and valid in their own right, description and
		// eBay id non-null, and title non-empty. The image list may be null but must be valid if
		// present.
		return null != this.getLocation() && this.getLocation().isValid() && null != this.getDescription()
				&& null != this.getCategory() && this.getCategory().isValid() && null != this.getTitle()
				&& this.getTitle().length() > 0 && null != this.getEbayitemid() && isValidOrNull(this.getImageList());
	}

	public boolean hasItemId() {
		// Zero or a negative eBay id counts as no id.
		return null != getEbayitemid() && getEbayitemid() > 0;
	}

	@Override
	public String getInvalidDetails() {
		// Builds one line per failing check, each ending in a newline, and returns an empty string
		// when none of these checks fail.
		StringBuilder sb = new StringBuilder();
		if (!isValid(this.getCategory())) {
			sb.append("Category: ");
			sb.append(this.getCategory());
			sb.append("\n");
		}

		if (!isValid(this.getLocation())) {
			sb.append("Location: ");
			sb.append(this.getLocation());
			sb.append("\n");
		}

		if (null == this.getDescription()) {
			sb.append("Description: is null");
			sb.append("\n");
		}

		if (null == this.getTitle()) {
			sb.append("Title: is null");
			sb.append("\n");
		}

		if (null == this.getEbayitemid()) {
			sb.append("ebay item id: is null");
			sb.append("\n");
		}

		if (!isValidOrNull(this.getImageList())) {
			sb.append("Images: ");
			sb.append(this.getImageList());
			sb.append("\n");
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		// The first line gives a summary: the sold price, the unsold final price or the current
		// bid. Calling this method updates the cached sold and currentprice values and reads the
		// lazy bid and image lists, which may trigger their loading.
		return this.getIsvehical() == true
				? String.format(
						"%s\n%s\nid: %s\nsource: %s\ntitle: %s\ntype: %s\nmanufacture: %s\nmodel: %s\nyear: %s\nengine: %s\nodometer: %s\ndrive type: %s\nlocation: %s\ndescription: %s\nby now: %s\ncategory: %s\ncondition: %s\nend date: %s, ended: %s\nis reserve met: %s\nbids: %s\nimages: %s\nadditional detail: %s\nlast reconciled: %s\nalert sent: %s\nstart price: %s\nnotes: %s\nis sold registered: %s",
						isSold() ? "Sold for: " + getCurrentprice()
								: isEnded() ? "Not sold: " + getCurrentprice() : "Current bid: " + getCurrentprice(),
						getUrl(), getEbayitemid(), getSource(), getTitle(), getType(), getManufacture(), getModel(),
						getDateofmanufacture(), getEngine(), getKilometres(), getDrivetype(), getLocation(),
						getDescription(), getBuynow(), getCategory(), getCondition(), getEnds(), isEnded(),
						isReservemet(), getBidList(), getImageList(), getAdditionalDetail(), getLastreconciled(),
						isAlertsent(), getStartprice(), getAdditionalDetail(), getIsSoldRegistered())
				: toStringNotVehical();
	}

	// The same layout as the vehicle format, without engine, odometer, drive type and
	// sold-registered.
	public String toStringNotVehical() {

		return String.format(
				"%s\n%s\nid: %s\nsource: %s\ntitle: %s\ntype: %s\nmanufacture: %s\nmodel: %s\nyear: %s\nlocation: %s\ndescription: %s\nby now: %s\ncategory: %s\ncondition: %s\nend date: %s, ended: %s\nis reserve met: %s\nbids: %s\nimages: %s\nadditional detail: %s\nlast reconciled: %s\nalert sent: %s\nstart price: %s\nnotes: %s",
				isSold() ? "Sold for: " + getCurrentprice()
						: isEnded() ? "Not sold: " + getCurrentprice() : "Current bid: " + getCurrentprice(),
				getUrl(), getEbayitemid(), getSource(), getTitle(), getType(), getManufacture(), getModel(),
				getDateofmanufacture(), getLocation(), getDescription(), getBuynow(), getCategory(), getCondition(),
				getEnds(), isEnded(), isReservemet(), getBidList(), getImageList(), getAdditionalDetail(),
				getLastreconciled(), isAlertsent(), getStartprice(), getAdditionalDetail());
	}

	/**
	 * merges the given item into this one, keeping this item's details and filling
	 * the missing ones from the given item
	 */
	public Item merge(Item entity) {
		// A null argument returns this item unchanged, but the finally block still runs.
		try {
			if (null == entity)
				return this;
			// Starts from the other item's bids, merges this item's bids into that list and
			// installs the result as this item's list.
			ListJpaBid bids = new ListJpaBid(entity.getBidList());
			bids.mergeEntities(this.getBidList());
			this.setBidList(bids);
			ListJpaEntity<Image> images = new ListJpaEntity<Image>(entity.getImageList());
			images.mergeEntities(this.getImageList());
			// The images taken over belong to this item, so saving it does not also merge the
			// other item's stale copy (whose bids would replace these) through Image.item.
			images.forEach(image -> image.setItem(this));
			this.setImageList(images);
			// Each linked entity is merged through its own merge when this item has one; otherwise
			// the other item's entity is taken as it is.
			if (!isNull(this.getCategory()))
				this.setCategory(this.getCategory().merge(entity.getCategory()));
			else
				this.setCategory(entity.getCategory());
			if (!isNull(this.getLocation()))
				this.setLocation(this.getLocation().merge(entity.getLocation()));
			else
				this.setLocation(entity.getLocation());
			if (!isNull(this.getCondition()))
				this.setCondition(this.getCondition().merge(entity.getCondition()));
			else
				this.setCondition(entity.getCondition());
			if (!isNull(this.getManufacture()))
				this.setManufacture(this.getManufacture().merge(entity.getManufacture()));
			else
				this.setManufacture(entity.getManufacture());
			if (!isNull(this.getModel()))
				this.setModel(this.getModel().merge(entity.getModel()));
			else
				this.setModel(entity.getModel());
			// The other item's year is copied only when this item has none and the other's value
			// passes Helper.isYear.
			if (isNull(this.getDateofmanufacture()) && !isNull(entity.getDateofmanufacture())
					&& !Helper.isYear(String.valueOf(this.getDateofmanufacture()))
					&& Helper.isYear(String.valueOf(entity.getDateofmanufacture())))
				this.setDateofmanufacture(entity.getDateofmanufacture());
			if (isNull(this.getGears()))
				this.setGears(entity.getGears());
			if (isNull(this.getColour()))
				this.setColour(entity.getColour());
			if (isNull(this.getDrivetype()))
				this.setDrivetype(entity.getDrivetype());
			if (isNull(this.getEngine()))
				this.setEngine(entity.getEngine());
			if (isNull(this.getKilometres()))
				this.setKilometres(entity.getKilometres());
			if (isNull(this.getManufacture()))
				this.setManufacture(entity.getManufacture());
			if (isNull(this.getModel()))
				this.setModel(entity.getModel());
			if (isNull(this.getTitle()))
				this.setTitle(entity.getTitle());
			// This compares the merged list built above; if isLess reports it as smaller than the
			// other item's list, the other item's own list replaces it. The image list gets the
			// same test.
			if (isNull(this.getBidList()) || this.getBidList().isLess(entity.getBidList()))
				this.setBidList(entity.getBidList());
			if (isNull(this.getImageList()) || this.getImageList().isLess(entity.getImageList()))
				this.setImageList(entity.getImageList());
			// The end date is taken from the other item only when that item has an eBay id but no
			// database id, as a freshly fetched copy would. It then overwrites this item's end
			// date even if one is set.
			if (!isNull(entity.getEnds()) && isNull(entity.getId()) && !isNull(entity.getEbayitemid()))
				this.setEnds(entity.getEnds());
			// An unsaved item takes the other item's database id, so saving it updates that row.
			if (null == this.getId())
				this.setId(entity.getId());
			if (isNull(this.isIsPriceBelowAvg()))
				this.setIsPriceBelowAvg(entity.isIsPriceBelowAvg());
			if (isNull(this.isAlertsent()))
				this.setAlertsent(entity.isAlertsent());
			return this;
		} finally {
			// Runs on every exit, including the null-argument return, so alertsent is never null
			// after merge and its non-null column can be written.
			if (null == this.isAlertsent())
				this.setAlertsent(false);
		}
	}

	@Transient
	private Boolean isPriceBelowAvg = null;

	@Transient
	private Boolean isSoldRegistered = false;

	@Override
	public void setLastUpdated(Date date) {
		this.lastreconciled = date;
	}
}
