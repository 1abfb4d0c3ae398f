/*
 * Paging metadata for replies: current page, total pages, page size, item count and flags for
 * previous and next pages.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class Page implements Serializable{
	private static final long serialVersionUID = 3711514977568416935L;

	public int currPage;
	public boolean hasPre;
	public boolean hasNext;
	public int totalPage;
	public int pageSize;
	public int count;

}
