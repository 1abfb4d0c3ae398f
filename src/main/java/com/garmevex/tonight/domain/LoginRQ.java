/*
 * Login request body: public string fields for channel, device, inviter, code parameters and the
 * login mobile, all null until set.
 */
package com.garmevex.tonight.domain;

import java.io.Serializable;

public class LoginRQ implements Serializable{
    private static final long serialVersionUID = -4077031401462111862L;
    public String regChannel;
    public String deviceId;
    public String inviterMobile;
    public String useCodeParam;
    public String useCodeVersionParam;
    public String loginMobile;
}
