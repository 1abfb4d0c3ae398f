/*
 * A reduced push message: ids, type, title, content, picture, amount, URL and popup flag.
 */
package com.garmevex.tonight.domain;

public class PushObject {
    public String pushId;
    public int objType;
    public String title;
    public String content;
    public String objLinkId;
    public String pic;
    public String amount;
    public String objUrl;
    public String isPopup ; // 是否强制弹窗 0:否, 1:是
}
