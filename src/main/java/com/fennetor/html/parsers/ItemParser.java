/*
 * Contract for reading one listing page. Each getter extracts one field, such as a price, date,
 * vehicle detail, image list, bid list, location or category, and getItem returns the Item
 * assembled from those fields.
 */
package com.fennetor.html.parsers;

import com.fennetor.collection.ListJpaBid;
import com.fennetor.collection.ListJpaEntity;
import com.fennetor.db.entity.Category;
import com.fennetor.db.entity.Condition;
import com.fennetor.db.entity.Image;
import com.fennetor.db.entity.Item;
import com.fennetor.db.entity.Location;
import com.fennetor.db.entity.Manufacture;
import com.fennetor.db.entity.Model;

import java.util.Date;

public interface ItemParser {

    public ListJpaBid getBids();

    public Double getBuynow();

    public Double getStartPrice();

    public Double getFixedPrice();

    public Category getCategory();

    public String getColour();

    public Condition getCondition();

    public Integer getDateofmanufacture();

    public String getDescription();

    public String getDrivetype();

    public Long getItemid();

    public Date getEnds();

    public Integer getEngine();

    public Integer getGears();

    public ListJpaEntity<Image> getImages();

    public Item getItem();

    public Integer getKilometres();

    public Location getLocation();

    public Manufacture getManufacture();

    public Model getModel();

    /**
     * The TradeMe implementation ignores the argument and reads its own page, and it is called
     * with null.
     */
    public boolean getReserveMet(HtmlParser parser);

    public String getTitle();

    public String getType();

}
