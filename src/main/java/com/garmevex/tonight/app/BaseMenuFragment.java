/*
 * Fragment base for menu screens that styles a navigation label and can report the user's last
 * logout time to the server in the background.
 */
package com.garmevex.tonight.app;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;

import com.garmevex.tonight.R;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.domain.LogoutActionPost;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.StringEntity;

public class BaseMenuFragment extends BaseFragment{
	/**
	 * Puts the left-nav icon at the start of the text view with 5 pixels of padding, using the
	 * drawable's own bounds.
	 */
	protected void updateLeftNaviDrawable(TextView textView){
		Drawable leftNavis=getResources().getDrawable(R.drawable.left_nav_btn);
		textView.setCompoundDrawablesWithIntrinsicBounds(leftNavis,null,null,null);
		textView.setCompoundDrawablePadding(5);
	}
	
	/**
	 * Sends a signed JSON post to the user-action URL. Logged-in users send their mobile and user
	 * id, and other users send only the original user id. The post also carries the stored last
	 * logout time and the client codes read from the inherited app and appPrefs. The signKey
	 * parameter is the MD5 of the post itself, so it must be computed after every field is set.
	 * The result is 1 on success or a missing resource and -2 on IOException; the response body is
	 * ignored.
	 */
	public class SaveUserActionTask extends AsyncTask<String, String[], Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.USER_ACTION_URL);
				builder = AppUtil.getUrlBuilder(builder);
				LogoutActionPost logoutPost = new LogoutActionPost();
				if(User.currentUser().isLoggedIn()){
					logoutPost.loginMobile = User.currentUser().mobile;
					logoutPost.userId = User.currentUser().userId;
				} else {
					logoutPost.userId = User.currentUser().getOriginalUserId();
				}
				logoutPost.lastLogoutTime = appPrefs.getLastLogoutTime();
				logoutPost.clientCodeParam = app.clientCode;
				logoutPost.useCodeParam = app.useCode;
				logoutPost.useCodeVersionParam = app.useCodeVersion;
				builder.parameter("signKey", Md5Encrypt.getInstance().getMd5(logoutPost));
				String urlString = builder.buildUrl();
				HttpJsonPost client = new HttpJsonPost();
				StringEntity entity= client.objToEntity(logoutPost);
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {

						@Override
						public void onResponseReceived(InputStream inputStream) {
							
						}
					});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}
			return 1;
		}

	}
	
}
