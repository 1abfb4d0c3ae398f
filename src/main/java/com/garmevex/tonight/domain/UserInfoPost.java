/*
 * Request body for user info: a user id and an int status that starts at 1.
 */
package com.garmevex.tonight.domain;

public class UserInfoPost {
	public int status=1;
	public String userId;
}
