/*
 * Holds one menu row: its text, an int icon value and an amount kept as text.
 */
package com.garmevex.tonight.domain;

public class MenuItem {

    public String menuText;
    public int menuIcon;
    public String menuAmount;
}
