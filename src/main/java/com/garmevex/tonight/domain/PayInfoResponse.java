/*
 * Payment reply whose result holds a sign key and a success flag.
 */
package com.garmevex.tonight.domain;

public class PayInfoResponse extends HttpResponse {

	public Sign result;

	public static class Sign {
		/**
		 * True only when isSuccess is exactly "Y"; null, "y" or any other value gives false.
		 */
		public boolean getStatus() {
			return (isSuccess != null && isSuccess.equals("Y"));
		}
		public String signKey;
		public String isSuccess;
	}
}
