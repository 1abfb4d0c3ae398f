/*
 * Carries the parameters of a paged hotel list request: city, keywords, filter values that reuse
 * the HotelFilter types, sort keys, dates and paging, which starts at page 1 with 15 items. clear
 * resets the search for a new query. clone makes a field-by-field copy that is shallow: starCode,
 * priceRange, location and sort are the same objects in both instances, so a change made to one of
 * them through either instance shows in the other.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotelListDataPost implements Serializable {
    private static final long serialVersionUID = -3070588512039130482L;

    public String lowestThirdPrice;
    public String cityId;
    public String keywords;
    public String keywordsType;
    public String reference;
    public String brandName;
    public List<String> starCode = new ArrayList<String>();
    public String tradeArea;
    public String proDesc;
    /**
     * These paging defaults are restored by clear.
     */
    public int pageSize = 15;
    public int pageNum = 1;
    public String checkInDate;
    public String checkOutDate;
    public boolean isShowLm;
    public HotelFilter.PriceRange priceRange;
    public HotelFilter.Location location;
    public Sort sort;
    public String type;

    /**
     * Leaves checkInDate, checkOutDate and isShowLm untouched, so stay dates carry over from one
     * search to the next.
     */
    public void clear(){
        this.lowestThirdPrice = null;
        this.cityId = null;
        this.keywords = null;
        this.keywordsType = null;
        this.reference = null;
        this.brandName = null;
        this.type = null;
        this.starCode.clear();
        this.tradeArea = null;
        this.proDesc = null;
        this.pageSize = 15;
        this.pageNum = 1;
        // The range is reset in place to 0 to 100000.0, not replaced; a clone shares this object,
        // so the clone sees the reset too.
        if(priceRange != null){
            priceRange.clear();
        }
        // The location is dropped rather than cleared, so it is null after clear. A clone made
        // earlier keeps its own reference.
        if(location != null){
            location = null;
        }
        // The Sort object is kept, but its three keys become null.
        if(sort != null){
            sort.clearSort();
        }
    }
    /**
     * Built with the no-arg constructor and plain assignments, so Cloneable and
     * CloneNotSupportedException play no part here.
     */
    public HotelListDataPost clone(){
        HotelListDataPost copy = new HotelListDataPost();
        copy.lowestThirdPrice = this.lowestThirdPrice;
        copy.cityId = this.cityId;
        copy.keywords = this.keywords;
        copy.keywordsType = this.keywordsType;
        copy.reference = this.reference;
        copy.brandName = this.brandName;
        // The list is shared, not copied: adding a star code through the copy also adds it to the
        // original.
        copy.starCode = this.starCode;
        copy.tradeArea = this.tradeArea;
        copy.proDesc = this.proDesc;
        copy.pageSize = this.pageSize;
        copy.pageNum = this.pageNum;
        copy.checkInDate = this.checkInDate;
        copy.checkOutDate = this.checkOutDate;
        copy.isShowLm = this.isShowLm;
        copy.priceRange = this.priceRange;
        copy.location = this.location;
        copy.sort = this.sort;
        copy.type = this.type;
        return copy;
    }
    public static class Sort implements Serializable{
        private static final long serialVersionUID = -8191777497812572345L;
        public String starCode;
        public String distance;
        public String lowestPrice;
        public void clearSort(){
            starCode = null;
            distance = null;
            lowestPrice = null;
        }
    }

}
