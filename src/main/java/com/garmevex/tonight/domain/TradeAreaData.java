/*
 * Trade area reply: the HttpResponse fields plus a result with a version string and a list of
 * named areas with numeric coordinates.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class TradeAreaData extends HttpResponse implements Serializable{
    private static final long serialVersionUID = -8575013489147435361L;

    public TradeAreaResult result;

    public static class TradeAreaResult implements Serializable{
        private static final long serialVersionUID = 6575132903158263845L;

        /**
         * The version travels with the list; areaList itself is null until set.
         */
        public String areaListVersion;

        public List<TradeAreaItem> areaList;
    }

    public static class TradeAreaItem implements Serializable{
        private static final long serialVersionUID = -945308371574611511L;

        public String tagId;

        public String tagName;

        /**
         * The coordinates are doubles here, unlike the strings in HotelFilter.Location.
         */
        public double longitude;

        public double latitude;
    }
}
