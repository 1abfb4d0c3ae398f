/*
 * Lets the user rate the app and send written feedback, posting both to the feedback API from a
 * background task. A single FeedBackPost is shared state: initData fills the phone, default grade
 * "4", client codes and user id, the rating listener overwrites the grade, and the submit button
 * adds the text before handing the same object to SaveFeedBackTask. The task signs that object,
 * posts it as JSON, and reports a result code to onPostExecute. On success it shows a toast and
 * closes the screen two seconds later; otherwise it re-enables the controls.
 */
package com.garmevex.tonight.activities;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.salesuite.saf.http.CommHttpClient;
import cn.salesuite.saf.http.HttpJsonPost;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.utils.AsyncTaskExecutor;
import cn.salesuite.saf.utils.SAFUtil;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.config.APIConstant;
import com.garmevex.tonight.config.Constant;
import com.garmevex.tonight.domain.FeedBackPost;
import com.garmevex.tonight.model.User;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.utils.AppUtil;
import com.garmevex.tonight.utils.Md5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.http.entity.StringEntity;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {

	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;
	@InjectView(id = R.id.btn_right)
	private Button rightBtn;
	@InjectView(id = R.id.ratingBar)
	private RatingBar ratingBar;
	@InjectView(id = R.id.feedBackText)
	private EditText feedBackText;

	private FeedBackPost feedBackPost = new FeedBackPost();
	private SaveFeedBackTask saveFeedBackTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);
		// Fills the @InjectView fields from the layout set just above, so it must follow
		// setContentView and precede initViews, which dereferences those fields.
		Injector.injectInto(this);

		initViews();
		initData();
	}

	private void initViews() {
		titleView.setText("意见反馈");
		SAFUtil.hideSoftInputFromWindow(this, feedBackText);

		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling with interrupt means AsyncTask calls onCancelled instead of
				// onPostExecute, so no toast or delayed finish runs on a screen that is already
				// closing.
				if (saveFeedBackTask != null) {
					saveFeedBackTask.cancel(true);
				}
				finish();
			}
		});

		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (saveFeedBackTask != null) {
					saveFeedBackTask.cancel(true);
				}
				finish();
			}
		});

		// 右侧Button
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("提交");
		rightBtn.setBackgroundResource(R.color.app_blue);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(feedBackText.getText().toString())) {
					// Stays disabled until the task reports a result other than 1, so one tap
					// sends one request; empty text sends nothing. The rating bar waits too, as
					// the task signs and sends the grade from the shared feedBackPost.
					rightBtn.setEnabled(false);
					ratingBar.setEnabled(false);
					// Content is written before the task is built because the task signs and
					// serialises this same object.
					feedBackPost.content = feedBackText.getText().toString();
					saveFeedBackTask = new SaveFeedBackTask(feedBackPost);
					AsyncTaskExecutor.executeAsyncTask(saveFeedBackTask);
				}
			}
		});

		ratingBar.setNumStars(5);
		// Matches the "4" set in initData; the listener does not fire unless the rating changes,
		// so the two defaults must stay equal.
		ratingBar.setRating(4);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Rounds half up to whole stars, e.g. 3.5 becomes 4 and 2.5 becomes 3.
				int f = new BigDecimal(rating).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				feedBackPost.grade = f + "";
				// Snapping the bar re-fires this listener with an already whole value, which
				// rounds to itself, so the calls stop there.
				ratingBar.setRating(f);
			}
		});
	}

	private void initData() {
		feedBackPost.tel = User.currentUser().mobile;
		feedBackPost.grade = "4";
		feedBackPost.clientCodeParam = app.clientCode;
		feedBackPost.useCodeParam = app.useCode;
		feedBackPost.useCodeVersionParam = app.useCodeVersion;
		// A logged-in user is identified by userId; otherwise getOriginalUserId() supplies the id.
		if(User.currentUser().isLoggedIn()){
			feedBackPost.userId = User.currentUser().userId;
		}else{
			feedBackPost.userId = User.currentUser().getOriginalUserId();
		}
		
	}

	class SaveFeedBackTask extends AsyncTask<String, String[], Integer> {

		private FeedBackPost feedBackPost;

		public SaveFeedBackTask(FeedBackPost feedBackPost) {
			this.feedBackPost = feedBackPost;
		}

		@Override
		protected Integer doInBackground(String... data) {
			try {
				UrlBuilder builder = new UrlBuilder(APIConstant.FEED_BACK_URL);
				builder = AppUtil.getUrlBuilder(builder);
				String signKey = Md5Encrypt.getInstance().getMd5(feedBackPost);
				builder.parameter("signKey", signKey);

				// 提交反馈
				String urlString = builder.buildUrl();
				HttpJsonPost client = new HttpJsonPost();
				StringEntity entity = client.objToEntity(feedBackPost);
				// The response body is ignored, so the outcome depends only on whether an
				// IOException is thrown.
				client.makeHTTPRequest(urlString, null, entity, new CommHttpClient.OnResponseReceivedListener() {
					@Override
					public void onResponseReceived(InputStream responseContent) {
					}
				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// This code leads onPostExecute to the else branch, which unlocks the controls so
				// the user can try again.
				return Constant.RESULT_IOERROR;
			}
			return Constant.RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == Constant.RESULT_SUCCESS) {
				GarmeVexToast toast = new GarmeVexToast(FeedbackActivity.this);
				toast.showToast(FeedbackActivity.this.getString(R.string.feedback_success));
				SAFUtil.hideSoftInputFromWindow(FeedbackActivity.this, feedBackText);
				
				// 延迟Finish(为了显示提交成功的提示toast)
				CountDownTimer timer = new CountDownTimer(2000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// 马上finish
						FeedbackActivity.this.finish();
					}
				};
				timer.start();
			} else {
				rightBtn.setEnabled(true);
				ratingBar.setEnabled(true);
			}
		}
	}
}
