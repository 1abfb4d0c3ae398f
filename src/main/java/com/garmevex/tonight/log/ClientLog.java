/*
 * A serializable log report: device OS version and phone type, plus a list of entries that each
 * hold user, level, type, content and time strings.
 */
package com.garmevex.tonight.log;

import java.io.Serializable;
import java.util.List;

public class ClientLog implements Serializable {
	private static final long serialVersionUID = 5642396534960725461L;

	public static class LogBodyItem implements Serializable {
		private static final long serialVersionUID = -1063914954802884723L;

		public String userId;
		public String loginMobile;
		public String logContent;
		public String logType;
		public String logLevel;
		public String logTime;
	}

	public String osVersion;
	public String phoneType;
	public List<LogBodyItem> logBody;

}
