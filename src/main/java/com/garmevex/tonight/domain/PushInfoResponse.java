/*
 * Push message list reply: the HttpResponse fields plus a list of PushInfo records, each with ids,
 * type, status, text, timing, media and client codes. The list is not initialized, so it is null
 * until set. PushObject repeats a subset of these fields.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;
import java.util.List;

public class PushInfoResponse extends HttpResponse implements Serializable {
	private static final long serialVersionUID = 5878328658514018661L;

	public List<PushInfo> result;

	public static class PushInfo implements Serializable {
		private static final long serialVersionUID = 3131919804792141979L;
		public String pushId;
		/**
		 * objType is an int, while status and isPopup are text.
		 */
		public int objType;
		public String status;
		public String title;
		public String content;
		public String createTime;
		public String updateTime;
		public String taskId;
		public String clientCode;
		public String useCode;
		public String useCodeVersion;
		public String deviceToken;
		public String objLinkId;
        public String endTime;
        public String pic;
        public String amount;
        public String objUrl;
       public String isPopup ; // 是否强制弹窗 0:否, 1:是
        public String userId;
	}
}
