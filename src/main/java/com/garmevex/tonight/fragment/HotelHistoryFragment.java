/*
 * Shows the recently viewed hotels kept in the host MainActivity's hotel table. Tapping a hotel
 * opens its detail screen. The title posts a MenuToggleEvent to toggle the side menu. The clear
 * button empties both the table and the shown list. Views are injected from the inflated layout,
 * so initViews runs only after injection.
 */
package com.garmevex.tonight.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.HotelDetailActivity;
import com.garmevex.tonight.activities.MainActivity;
import com.garmevex.tonight.adapter.HotelHistoryAdapter;
import com.garmevex.tonight.app.BaseMenuFragment;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.domain.event.menu.MenuToggleEvent;

import java.util.List;

public class HotelHistoryFragment extends BaseMenuFragment {
	@InjectView(id = R.id.listView)
	private ListView listView;
	@InjectView(id = R.id.title)
	private TextView titleView;
	@InjectView(id = R.id.btn_right)
	private Button clearBtn;
	@InjectView(id = R.id.empty)
	private LinearLayout emptyView;
	private HotelHistoryAdapter adapter;
	private List<Hotel> hotels;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_hotel_history, container,
				false);
		// Must run before initViews, which uses the injected views, which are null until
		// injection.
		Injector.injectInto(this, v);
		initViews();
		return v;
	}

	private void initViews() {
		titleView.setText("最近浏览");
		updateLeftNaviDrawable(titleView);
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				eventBus.post(new MenuToggleEvent());
			}
		});
		clearBtn.setVisibility(View.VISIBLE);
		clearBtn.setText("清空");
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host must be a MainActivity, since its hotel table is reached by casting
				// mContext.
				trackEvent("RecentlyViewed_ClearButton", 1);

				((MainActivity) mContext).mHotelTable.deleteTable();
				// Clears the same list the adapter holds, so the notify call redraws an empty list
				// and the empty view appears.
				hotels.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// The adapter wraps this list directly, which is why clearing it above empties the
		// display.
		hotels = ((MainActivity) mContext).mHotelTable.getHotels();
		adapter = new HotelHistoryAdapter(mContext, hotels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the item through the list view's own position, with no index shift.
				Hotel hotel = (Hotel) listView.getItemAtPosition(position);
				Intent i = new Intent(mContext,HotelDetailActivity.class);
				i.putExtra("hotelId", hotel.hotelId);
				startActivity(i);
			}
		});
		// Shown instead of the list whenever the adapter has no hotels, including right after
		// clearing.
		listView.setEmptyView(emptyView);
	}

}
