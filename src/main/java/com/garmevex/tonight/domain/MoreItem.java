/*
 * Holds one list entry: an int drawable id and its description text.
 */
package com.garmevex.tonight.domain;

public class MoreItem {
    public int drawableid;
    public String desc;
}
