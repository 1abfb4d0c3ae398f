/*
 * Declares an empty public class with no fields or methods.
 */
package com.garmevex.tonight.sns.weixin;

public class WeixinApi {
}
