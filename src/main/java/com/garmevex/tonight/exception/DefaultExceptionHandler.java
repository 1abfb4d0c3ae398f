/*
 * Turns an uncaught exception into a crash report and then ends the process. The stack trace is
 * printed into the logContent of a LogBodyItem handed in at construction. That item is wrapped in
 * a ClientLog with OS version and phone type, signed, and posted as JSON to the SAVE_LOG endpoint.
 * Because handleException returns true every time, uncaughtException always takes the kill branch
 * and the stored previous handler is not called.
 */
package com.garmevex.tonight.exception;

import android.content.Context;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;

import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.log.ClientLog;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;

import org.apache.http.entity.StringEntity;

/**
 * 全局异常处理
 * 
 *
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {  
  
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;  
    private ClientLog.LogBodyItem item;
  
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler, ClientLog.LogBodyItem item) {  
        defaultExceptionHandler = exceptionHandler;  
        this.item = item;
    } 
    
    /**
     * Captures whatever handler is the default at construction time, so it has to be built before
     * setDefaultUncaughtExceptionHandler installs this instance.
     */
    public DefaultExceptionHandler(ClientLog.LogBodyItem item, Context context){
    	defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler(); 
    	this.item = item;
    }
  
    @Override  
    public void uncaughtException(Thread thread, Throwable ex) {  
        if (!handleException(ex) && defaultExceptionHandler != null) {  
            defaultExceptionHandler.uncaughtException(thread, ex);  
        } else {  
            try {  
                // A half-second pause comes before the process is killed and exit code 10 is
                // requested.
                Thread.sleep(500);  
            } catch (InterruptedException e) {  
            }  
            android.os.Process.killProcess(android.os.Process.myPid());  
            System.exit(10);  
        }  
    }  
     
    private boolean handleException(Throwable ex) {  
        // A null throwable skips reporting but still returns true, so the process is killed all
        // the same.
        if (ex != null) {  
            collectCrashExceptionInfo(ex);
        }  
        
        return true;  
    }  
     
    private void collectCrashExceptionInfo(Throwable ex) { 
    	Writer result = new StringWriter(); 
    	PrintWriter printWriter = new PrintWriter(result); 
    	ex.printStackTrace(printWriter); 
    	// Overwrites the content of the item shared across calls, so a later crash replaces the
    	// earlier trace.
    	item.logContent = result.toString(); 
    	printWriter.close();
    	
    	sendToServer();    	
    }  

	private void sendToServer() {
		
		ClientLog clientLog = new ClientLog();
		LinkedList<ClientLog.LogBodyItem> content = new LinkedList<ClientLog.LogBodyItem>();
		content.add(item);
		clientLog.logBody = content;
		clientLog.osVersion = GarmeVexApp.getInstance().osVersion;
		clientLog.phoneType = GarmeVexApp.getInstance().mobileType;
		
        try {
        	UrlBuilder builder = new UrlBuilder(APIConstant.SAVE_LOG);
        	builder = AppUtil.getUrlBuilder(builder);
        	// The signKey is derived from the whole ClientLog, so it is computed only after every
        	// field has been set.
        	builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(clientLog));

        	String urlString = builder.buildUrl();
            HttpJsonPost client = new HttpJsonPost();
            StringEntity entity = client.objToEntity(clientLog);
            // The response is ignored, and an IOException from building or sending the request is
            // swallowed, so failures go unreported.
            client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener(){

				@Override
				public void onResponseReceived(InputStream response) {
					
				}
            	
            });

        } catch (IOException e) {
		}		
	}
  
}
