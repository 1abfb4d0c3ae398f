/*
 * Models the hotel list reply: status code, message and header, a result with the hotel entries
 * and list-level flags, and paging and footer data. It declares the envelope fields itself instead
 * of extending HttpResponse. HotelListItem bases equality and hash code on hotelId alone. As a
 * result, lists, sets and maps treat two entries with the same id as one hotel, even if price,
 * distance or other fields differ.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotelListRS implements Serializable {
    private static final long serialVersionUID = 4815207818491605352L;
    public int code;
    public String message;
    public String header;
    public HotelListResult result;
    public Page page;
    public Foot foot;

    public static class HotelListResult implements Serializable {
        private static final long serialVersionUID = -1213714164783077507L;

        /**
         * Starts empty rather than null.
         */
        public List<HotelListItem> hotelList = new ArrayList<HotelListItem>();
        public boolean hasBar;
        public String hotelListType;
        public String unopenText;
    }

    public static class HotelListItem implements Serializable {
        private static final long serialVersionUID = -1213714164783077507L;

        public String hotelId;
        public String hotelNameZh;
        public String hotelLatitude;
        public String hotelLongitude;
        public String starDesc;
        /**
         * starCode is an int here, while HotelFilter and HotelListDataPost keep star codes as
         * strings.
         */
        public int starCode;
        /**
         * These two flags are strings, not booleans.
         */
        public String hasFreeNet;
        public String hasFreeBreakfast;
        public String positiveCode;
        public String positiveNum;
        /**
         * distance is numeric for sorting or arithmetic, and distanceDesc holds its display text.
         */
        public double distance;
        public String distanceDesc;
        public double lowestPrice;
        public double lowestThirdPrice;
        public String tradeArea;
        public String proDesc;
        public boolean hasRoom;
        public CommentInfo commentInfo;
        public String picture;
        public int hotelType;

        @Override
        public boolean equals(Object o) {
            if (o == null){
                return false;
            }
            if (o instanceof HotelListItem) {
                HotelListItem hotel = (HotelListItem) o;
                return hotel.hotelId.equals(this.hotelId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hotelId.hashCode();
        }

    }

    public static class CommentInfo implements Serializable {
        private static final long serialVersionUID = -5205684109120960726L;
        public int goodCount;
        public int mediumCount;
        public int badCount;
        public int totalCount;
    }
}
