/*
 * Price entry for one date: the booking price as text, a breakfast count and a network flag.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class PriceInfo implements Serializable {

    public String date;
    public String bookPrice;
    public int breakfastNum;
    public boolean hasNet;
}
