/*
 * Logout request body: the user's mobile and id, the last logout time as text, and client code
 * parameters.
 */
package com.garmevex.tonight.domain;

public class LogoutActionPost {
	 public String loginMobile;
	 public String lastLogoutTime;
	 public String userId;
	 public String useCodeParam;
	 public String useCodeVersionParam;
	 public String clientCodeParam;
}
