/*
 * Shows a four-page first-run guide in a ViewPager; each page's next button moves to the following
 * page, and the last one records in AppPrefs that the guide has been seen, then opens MainActivity
 * and finishes. The back key is intercepted on every page and asks in a dialog whether to exit the
 * app.
 */
package com.garmevex.tonight.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class LearnActivity extends BaseActivity {
	private ViewPager helpPager;
	private List<View> helpViewList;
	private LayoutInflater mInflater;
	private AppPrefs appPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_book_help);
		appPrefs = AppPrefs.get(this);
		findViews();
		initViews();
	}

	/**
	 * 初始化UI
	 */
	private void findViews() {
		helpPager = (ViewPager) findViewById(R.id.help_pager);
	}

	private void initViews() {

		mInflater = getLayoutInflater();
		helpViewList = new ArrayList<View>();
		// Pages are inflated with no parent; the adapter adds each one to the pager when it is
		// needed.
		View view = mInflater.inflate(R.layout.learning_1, null);
		Button next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pager indices start at 0, so the first page at index 0 advances to index 1.
				helpPager.setCurrentItem(1);
			}
		});
		helpViewList.add(view);
		view = mInflater.inflate(R.layout.learning_2, null);
		next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				helpPager.setCurrentItem(2);
			}
		});
		helpViewList.add(view);

		view = mInflater.inflate(R.layout.learning_3, null);
		next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				helpPager.setCurrentItem(3);
			}
		});
		helpViewList.add(view);
		view = mInflater.inflate(R.layout.learning_4, null);
		next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets and saves the flag before toMain finishes this activity.
				appPrefs.setHasLearnt(true);
				appPrefs.save();
				toMain();
			}
		});
		helpViewList.add(view);
		helpPager.setAdapter(new HelpAdapter(helpViewList));
	}

	/**
	 * 进入主界面
	 */
	private void toMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so back from MainActivity does not
		// return here.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press so the dialog replaces the default finish; other
		// keys return false as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exitDialogTitle)
					.setMessage(R.string.exitDialogMsg)

					.setNegativeButton(R.string.exitDialogNotExitTxt,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})

					.setPositiveButton(R.string.exitDialogExitTxt,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
									// Ends the whole process after finishing this activity.
									System.exit(0);
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * 帮助引导页适配器
	 *
	 */
	class HelpAdapter extends PagerAdapter {
		/**
		 * Holds the prebuilt page views; instantiateItem returns the view itself, which is why
		 * isViewFromObject compares by identity, and destroyItem only detaches the view so it can
		 * be added again later.
		 */
		public List<View> helpViewList;

		public HelpAdapter(List<View> helpViewList) {
			this.helpViewList = helpViewList;
		}

		@Override
		public int getCount() {
			return helpViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(helpViewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(helpViewList.get(position));
			return helpViewList.get(position);
		}
	}
}
