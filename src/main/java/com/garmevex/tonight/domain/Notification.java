/*
 * Notification reply: the shared response fields plus the content and its date as text.
 */
package com.garmevex.tonight.domain;

public class Notification extends HttpResponse {
	public String content;
	public String dateString;

}
