/*
 * The shared reply envelope: several response classes extend it to get code, message, header, foot
 * and page, and add their own result field.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class HttpResponse implements Serializable{
	private static final long serialVersionUID = -4077031401462111332L;

	public int code ;
	public String message;
	public String header;
	public Foot foot;
    public Page page;
}
