/*
 * Lets the user pick a city and hands the choice back to the caller through setResult. The full
 * list, hot cities, index sections and pinyin data are read from app.session and given to
 * CityAdapter behind a fast-scroll indexable list. The FIRST_USE_APP extra changes the behavior.
 * When it is true, the back controls are hidden, Back opens an exit confirmation dialog, and a
 * pick also posts GetUserInfoEvent, plus ClearFilterEvent if a city_id is already in the session.
 * The activity registers with the shared event bus in initData and unregisters in onDestroy.
 */
package com.garmevex.tonight.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;
import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;
import cn.salesuite.saf.view.LightDialog;

import com.garmevex.tonight.R;
import com.garmevex.tonight.adapter.CityAdapter;
import com.garmevex.tonight.app.BaseActivity;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.CityListRS;
import com.garmevex.tonight.domain.event.ClearFilterEvent;
import com.garmevex.tonight.domain.event.user.GetUserInfoEvent;
import com.garmevex.tonight.fragment.MainFragment;
import com.garmevex.tonight.ui.GarmeVexToast;
import com.garmevex.tonight.ui.IndexableListView;
import com.garmevex.tonight.utils.EventBusManager;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends BaseActivity {
	
	@InjectView(id = R.id.title)
	private TextView titleView;
	
	@InjectView(id = R.id.menuBtn)
	private Button menuBtn;

	@InjectView(id = R.id.select_city)
	private IndexableListView cityListView;
	
	private CityAdapter adapter;
	
	/**
	 * Decides whether the back controls show, whether Back asks to quit, and whether a pick posts
	 * the user and filter events.
	 */
	@InjectExtra(key=FIRST_USE_APP)
	private boolean firstFlag;
	
	private EventBus eventBus;
	
	/**
	 * SELECT_CITY carries a City object under result code 1; SELECT_CITY_NAME and SELECT_CITY_ID
	 * carry the session's current city as strings under RESULT_OK.
	 */
	public static final String SELECT_CITY = "select_city";
	
	public static final String FIRST_USE_APP = "first_use_app";
	
	public static final String SELECT_CITY_NAME = "select_city_name";
	
	public static final String SELECT_CITY_ID = "select_city_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);
		Injector.injectInto(this);
		initViews();
		initData();
	}

	private void initViews() {
		titleView.setText("选择城市");
		List<CityListRS.City> result = (List<CityListRS.City>) app.session.get("city_list");
		List<CityListRS.City> hotCities = (List<CityListRS.City>) app.session.get("hot_city_list");
		String[] sections = (String[]) app.session.get("city_section");
		ArrayList<String> pingYinData = (ArrayList<String>) app.session.get("city_pingyin_data");
		//是否第一次进入应用
		if(firstFlag) {
			menuBtn.setVisibility(View.GONE);
		} else {
			menuBtn.setVisibility(View.VISIBLE);
			titleView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}});
			menuBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}});
		}
		adapter = new CityAdapter(CityListActivity.this, result, hotCities, sections, pingYinData);
		cityListView.setAdapter(adapter);
		cityListView.setFastScrollEnabled(true);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is served from the session's cur_cityname and cur_cityid rather than from
				// the adapter item.
				if(position == 0) {
					app.session.put("refresh_status", false);
					// Three cases: with both name and id the city is returned; with a name but no
					// id a no-hotels toast shows; with no name a locating-failed toast shows, and
					// the activity stays open in both toast cases.
					if(app.session.get("cur_cityname") != null && app.session.get("cur_cityid") != null) {
						if(firstFlag) {
							eventBus.post(new GetUserInfoEvent());
							if(app.session.get("city_id") != null) {
								//清除上次存在的筛选信息
								eventBus.post(new ClearFilterEvent());
							}
						}
						Intent i = new Intent();
						String curCity = GarmeVexApp.getInstance().session.get("cur_cityname").toString();
						// Drops one trailing 市 or 县, so a three-character name ending in 市 is
						// returned as its first two characters; a one-character name is kept whole
						// because the length must exceed 1.
						if(curCity != null && curCity.length() > 1 && (curCity.endsWith("市") || curCity.endsWith("县"))) {
							curCity = curCity.substring(0, curCity.length() - 1);
						}
						i.putExtra(SELECT_CITY_NAME, curCity);
						i.putExtra(SELECT_CITY_ID, app.session.get("cur_cityid").toString());
						setResult(Activity.RESULT_OK, i);
						finish();
					} else if(app.session.get("cur_cityname") != null && app.session.get("cur_cityid") == null) {
						new GarmeVexToast(CityListActivity.this).showToast("该城市暂无酒店");
					} else {
						new GarmeVexToast(CityListActivity.this).showToast("定位失败！");
					}
				} else {
					app.session.put("refresh_status", false);
					if(firstFlag) {
						eventBus.post(new GetUserInfoEvent());
						if(app.session.get("city_id") != null) {
							//清除上次存在的筛选信息
							eventBus.post(new ClearFilterEvent());
						}
					}
					// Result code 1 differs from RESULT_OK, which is -1, so the caller can tell a
					// list pick from the row 0 city and knows which extras to read.
					CityListRS.City cityItem = (CityListRS.City) cityListView.getItemAtPosition(position);
					Intent i = new Intent();
					i.putExtra(SELECT_CITY, cityItem);
					setResult(1, i);
					finish();
				}
			}
		});
	}

	private void initData() {
		eventBus = EventBusManager.getInstance();
		eventBus.register(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On first use Back is consumed and goes to confirmQuit; otherwise refresh_status is
		// cleared and the default handling closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && firstFlag) {
			confirmQuit();
			return true; //拦截掉该事件，由自己来处理
		} else if(keyCode == KeyEvent.KEYCODE_BACK && !firstFlag) {
			app.session.put("refresh_status", false);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the register call in initData so the bus holds no reference to a destroyed
		// activity.
		eventBus.unregister(this);
	}

	/**
	 * The negative button, labelled as exit, returns MainFragment.FIRST_SELECT_CITY_RESULT_CODE
	 * with an empty intent and finishes; the positive button only dismisses the dialog and leaves
	 * the user on the list.
	 */
	private void confirmQuit() {
		LightDialog dialog = LightDialog.create(this, R.string.exitDialogTitle,
				R.string.exitDialogMsg);
		dialog.setNegativeButton(getString(R.string.exitDialogExitTxt),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						Intent i = new Intent();
						setResult(MainFragment.FIRST_SELECT_CITY_RESULT_CODE, i);
						finish();
					}
				});
		dialog.setPositiveButton(getString(R.string.exitDialogNotExitTxt),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
