/*
 * Holds what one hotel's map marker needs: an AMap LatLng, its list index, display fields, and the
 * views for the marker and its popup.
 */
package com.garmevex.tonight.domain;

import android.view.View;

import com.amap.api.maps.model.LatLng;

public class OverlayItemData {

    public LatLng latlng;
    public int index;
    public String hotelId;
    public String hotelName;
    public String starDesc;
    public double price;
    public String positiveCode;
    public String positiveNum;
    public String latitude;
    public String longitude;
    public int hotelType;
    /**
     * Defaults to true, unlike HotelListItem.hasRoom, which starts false.
     */
    public boolean hasRoom = true;
    public View markView;
    public View popView;
}
