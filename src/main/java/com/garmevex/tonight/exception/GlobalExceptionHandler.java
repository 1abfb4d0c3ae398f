/*
 * Installs a DefaultExceptionHandler as the process-wide uncaught handler, pre-filling one crash
 * log item with the user id and login mobile read from the app session, level "error", type
 * "SAVE_CRASH" and the current time.
 */
package com.garmevex.tonight.exception;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import cn.salesuite.saf.utils.DateHelper;

import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.log.ClientLog;

public class GlobalExceptionHandler {
	
	public static String TAG = "GlobalExceptionHandler";
	private static HandlerThread handlerThread;  
    private static Handler handler;  

	public static void register(Context context, String activityName) {  
		PackageManager manager = context.getPackageManager();
		ClientLog.LogBodyItem item = new ClientLog.LogBodyItem();
		// If the package lookup throws, none of the item's fields are set and the handler is still
		// installed.
		try {
			manager.getPackageInfo(context.getPackageName(), 0); 
			item.userId = (String) GarmeVexApp.getInstance().session.get("user_id");
			item.loginMobile = (String)GarmeVexApp.getInstance().session.get("login_mobile");
			item.logLevel = "error";
			item.logType = "SAVE_CRASH";
			// The time is taken here, at registration, and this same item is reused for any later
			// crash.
			item.logTime = DateHelper.getCurrentTime();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
              
        // Each call starts a new thread and replaces both static references; the previous thread
        // is quit.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = new HandlerThread(activityName);  
        handlerThread.start();  
        handler = new Handler(handlerThread.getLooper());  
          
        // The new handler is built before this call runs, so it captures the previously installed
        // default, which on a repeated register is the earlier instance.
        Thread.setDefaultUncaughtExceptionHandler( new DefaultExceptionHandler(// 创建异常处理器  
                                                       item, context ));  
    } 
	
    /**
     * Names the handler thread after the context's runtime class name.
     */
    public static void register(Context context){  
        register(context, context.getClass().getName()); 
    }  
    
}
