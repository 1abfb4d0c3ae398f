/*
 * Request body for changing push states: a list of entries, each naming a push, a user and one of
 * the three status constants declared here.
 */
package com.garmevex.tonight.domain;

import java.util.ArrayList;
import java.util.List;

public class UpdatePushInfoRQ {

    public static final int UNREAD = 1;
    public static final int READED = 2;
    public static final int DELETE = 3;

    /**
     * Starts empty; each added entry becomes one update in the request.
     */
    public List<PushInfo> updatePushList = new ArrayList<UpdatePushInfoRQ.PushInfo>();

    /**
     * This is a different class from the PushInfo types in PushInfoResponse and UserInfo; refer to
     * it as UpdatePushInfoRQ.PushInfo when those are imported.
     */
    public static final class PushInfo {

        public String pushId;

        /**
         * <pre>
         * 状态  
         *    1、未读 
         *    2、已读， 
         *    3、删除 
         * 以上状态的值对应最上面的自定义常量 
         * </pre>
         */
        public int status;

        public String userId;
    }
}
