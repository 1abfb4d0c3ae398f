// Stand-in for Tencent MTA statistics (com.tencent.stat): its configuration.
package com.tencent.stat;

public class StatConfig {

	public static void setDebugEnable(boolean enable) {
	}
}
