/*
 * Request body that pairs a user id with a status, both sent as text.
 */
package com.garmevex.tonight.domain;

public class PushInfoPost {
    public String userId;
    public String status;

}
