/*
 * Binds hotels to list rows showing name, star description, distance from the user and rounded
 * price, reusing rows through a ViewHolder kept in the tag. The user's position is read once from
 * the app session when the adapter is built, so distances do not follow later location changes.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.Hotel;
import com.garmevex.tonight.utils.AppUtil;

import java.util.List;

public class HotelHistoryAdapter extends BaseAdapter{
	
	private Context context;
	private List<Hotel> hotels;
	private LayoutInflater mInflater;
	private BDLocation mLocation;
	
	public HotelHistoryAdapter(Context context,List<Hotel> hotels){
		this.context = context;
		this.hotels = hotels;
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A missing location, or one at exactly 0,0, makes every row show the unknown-distance
		// text.
		mLocation = (BDLocation) GarmeVexApp.getInstance().session.get("gps_cur_location");
	}
	
	@Override
	public int getCount() {
		return hotels != null ? hotels.size() : 0;
	}

	@Override
	public Hotel getItem(int position) {
		return hotels != null ? hotels.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reassigned at the start of every getView, so it refers only to the row being bound.
	 */
	private ViewHolder holder;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.hotel_history_item, parent, false);
			holder = new ViewHolder();
			holder.hotelNameView = (TextView) convertView.findViewById(R.id.hotelName);
			holder.starDescView = (TextView) convertView.findViewById(R.id.starDesc);
			holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		}
		
		Hotel hotel = getItem(position);
		holder.hotelNameView.setText(hotel.hotelName);
		holder.starDescView.setText(hotel.starDesc);
		//1，计算距离，并设置
		float disNumber = 0;
		if (mLocation == null || (mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
			holder.distanceView.setText("距离未知");
		} else {
			// Hotel coordinates are stored as strings and parsed on every bind.
			disNumber = AppUtil.distanceBetween(Double.parseDouble(hotel.latitude),	Double.parseDouble(hotel.longitude),mLocation.getLatitude(), mLocation.getLongitude());
			// The result is treated as metres: 1534 shows as 1.5 km, 250000 as 250 km with no
			// decimals, and 870 as 870 m.
			if (disNumber >= 1000) {
				float kmDistance = disNumber / 1000;
				if (kmDistance < 100) {
					holder.distanceView.setText("距我" + String.format("%.1f km", kmDistance));
				} else {
					holder.distanceView.setText("距我" + String.format("%.0f km", kmDistance));
				}
			} else {
				holder.distanceView.setText("距我"	+ String.format("%.0f m", disNumber));
			}
		}
		

		// The price string is parsed and rounded to a whole number, so 99.6 shows as ￥100.
		holder.priceView.setText("￥"+String.format("%.0f", Double.parseDouble(hotel.price)));
		
		return convertView;
	}
	
	class ViewHolder{
		public TextView hotelNameView;
		public TextView starDescView;
		public TextView distanceView;
		public TextView priceView;
	}
}
