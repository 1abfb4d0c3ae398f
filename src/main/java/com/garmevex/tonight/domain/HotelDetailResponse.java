/*
 * Holds the parsed reply to a hotel detail request: code, message, header and paging come from
 * HttpResponse, and result carries everything else as nested Serializable value types.
 * HotelDetailResult groups nearby places, short appraisals, images, services, amenities and
 * bookable room plans around one HotelInfo and an optional promotion. Every list field starts as
 * an empty ArrayList, so a freshly constructed result has empty lists rather than null. hotelInfo,
 * hotelPromotion and each plan's guaInfo stay null unless they are set. RoomPlan's getOtherService
 * is the only method; it builds a short feature label from its bed, breakfast and network fields.
 */
package com.garmevex.tonight.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HotelDetailResponse extends HttpResponse {
    /**
     * Null until set; all detail data hangs off this one object.
     */
    public HotelDetailResult result;

    public static class HotelDetailResult implements Serializable {
        private static final long serialVersionUID = 3779124180910696866L;
        /**
         * Each list is created empty, so callers can loop over it without a null check; the same
         * holds for the lists below.
         */
        public List<Destination> destinations = new ArrayList<Destination>();
        public List<HotelApprItem> hotelAppr = new ArrayList<HotelApprItem>();
        public HotelInfo hotelInfo;
        public HotelPromotion hotelPromotion;
        public List<Image> images = new ArrayList<Image>();
        public List<HotelServiceItem> hotelService = new ArrayList<HotelServiceItem>();
        public List<RoomPlan> roomPlans = new ArrayList<RoomPlan>();
        public List<AmenityItem> businessAmenity = new ArrayList<AmenityItem>();
    }

    /**
     * Distance and coordinates are kept as strings, so callers must parse them before doing
     * arithmetic.
     */
    public static class Destination implements Serializable {
        private static final long serialVersionUID = 2527881119851155691L;

        public String cityId;
        public String distance;
        public String addressCn;
        public String typeId;
        public String hotelId;
        public String nameCn;
        public String longitude;
        public String latitude;
    }

    public static class HotelApprItem implements Serializable {
        private static final long serialVersionUID = -6318849543764242015L;
        public String simpleApprZh;
    }

    public static class HotelInfo implements Serializable {
        private static final long serialVersionUID = -8974936283546741299L;
        public String hotelAddr;
        public String hotelId;
        public String hotelName;
        public String hotelLongitude;
        public String hotelLatitude;
        public String starDesc;
        public String starCode;
        public String picture;
        public String cityId;
        public boolean diamondHotel;
        public String simpleDesc;
        /**
         * A plain double, so it reads as 0.0 when no rate was set.
         */
        public double lowestRate;
    }

    public static class HotelPromotion implements Serializable {
        private static final long serialVersionUID = 8955260829996266270L;

        /**
         * An int flag, 0 unless set.
         */
        public int proFlg;
        public String proDesc;
        public String proContent;
        public String httpPath;
    }

    public static class Image implements Serializable {
        private static final long serialVersionUID = 5043215079765202016L;

        public String imageCate;
        public String imageUrl;
        public String source;
    }

    public static class HotelServiceItem implements Serializable {
        private static final long serialVersionUID = -1467892919801879859L;
        public String nameZh;
    }

    public static class AmenityItem implements Serializable {
        private static final long serialVersionUID = 2418944954275360779L;
        public String nameZh;
    }

    /**
     * price, totalPrice, thirdPrice and showPrice are separate fields; nothing in this class
     * derives one from another.
     */
    public static class RoomPlan implements Serializable {
        private static final long serialVersionUID = 7515275301982990981L;
        public boolean hasBreakfast;
        public int breakfastNum;
        public boolean hasNet;
        public double price;
        public boolean isGua;
        public int saleCount;
        public String roomCode;
        public boolean isLmRoom;
        public double totalPrice;
        /**
         * Null when the plan has no guarantee data.
         */
        public GuaInfo guaInfo;
        public String priceCode;
        public String bedName;
        public String roomName;
        public String chargeDesc;
        public boolean status;
        public boolean isDawnTime;
        /**
         * Builds the label by appending the bed name, then a breakfast label, then a broadband
         * label, in that fixed order, with " | " before each of the last two.
         */
        public String getOtherService() {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(bedName)) {
                sb.append(bedName);
            }
            // Both conditions are needed: if hasBreakfast is false, no label is added even when
            // breakfastNum is positive. A count of 1 or 2 picks its own label, and any larger
            // count picks the generic breakfast label.
            if (hasBreakfast && breakfastNum > 0) {
                // The separator is added even when no bed name was appended, so a plan with an
                // empty bedName and breakfast yields a string that starts with " | ".
                sb.append(" | ");
                if (breakfastNum == 1) {
                    sb.append("单早");
                } else if (breakfastNum == 2) {
                    sb.append("双早");
                } else {
                    sb.append("早餐");
                }
            }
            if (hasNet) {
                sb.append(" | ");
                sb.append("免费宽带");
            }
            // Example: bedName "King", hasBreakfast true, breakfastNum 2 and hasNet true give
            // "King | " plus the two-breakfast label, then " | " plus the broadband label. An
            // empty bed name with both flags false gives "".
            return sb.toString();
        }
        public double thirdPrice;
        public double showPrice;
    }

    /**
     * Guarantee data for one room plan; the boolean flags default to false and the strings to
     * null.
     */
    public static class GuaInfo implements Serializable {
        private static final long serialVersionUID = -5413800972616089356L;

        public int roomCount;
        public String resvGua;
        public boolean isArriveTimeGua;
        public String resvCxl;
        public boolean isForceGua;
        public String resvGuaDesc;
        public boolean isRoomCountGua;
        public String resvCxlDesc;
        public String resvGuaHoldTime;
        public String resvStatus;
    }

}
