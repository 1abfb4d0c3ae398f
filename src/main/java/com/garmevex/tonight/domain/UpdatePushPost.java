/*
 * Request body listing push status updates; it has the same shape as UpdatePushInfoRQ, but its
 * entries are Serializable and it declares no status constants.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdatePushPost {
	/**
	 * Starts as an empty list rather than null.
	 */
	public List<UpdatePushStatus> updatePushList = new ArrayList<UpdatePushPost.UpdatePushStatus>();

	public static class UpdatePushStatus implements Serializable{
		private static final long serialVersionUID = 5414867641410620811L;
		public String pushId;
		public int status;
		public String userId;
	}
}
