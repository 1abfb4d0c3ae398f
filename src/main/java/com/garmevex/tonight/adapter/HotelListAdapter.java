/*
 * Fills recycled hotel-list rows from a list of hotel items, inflating the row layout once per row
 * view and caching its child views in a ViewHolder kept as the row's tag. Each row gets its
 * picture through the app-wide image loader, a distance line, a rating, prices and badges chosen
 * by hotelType, and an optional two-line promotion text. The distance is computed from the GPS fix
 * stored in the app session, unless the search request names a trade area or has keywordsType "3",
 * in which case the item's own distanceDesc is shown. setData swaps the list and the request,
 * re-reads the location and redraws.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.salesuite.saf.imagecache.ImageLoader;

import com.baidu.location.BDLocation;
import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelListDataPost;
import com.garmevex.tonight.domain.HotelListRS;
import com.garmevex.tonight.ui.HotelStarImageView;
import com.garmevex.tonight.ui.StrikethroughTextView;
import com.garmevex.tonight.utils.AppUtil;

import java.util.List;

public class HotelListAdapter extends BaseAdapter {
	private Context mContext;
	private List<HotelListRS.HotelListItem> hotels;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	/**
	 * Snapshot of the session location, read only in the constructor and in setData, so rows bound
	 * in between all use the same fix.
	 */
	private BDLocation mLocation;
	/**
	 * Search request whose tradeArea and keywordsType decide how distance is shown; getView
	 * dereferences it, so it must be non-null once rows are bound.
	 */
	private HotelListDataPost dataPost;
	
	public HotelListAdapter(Context context, List<HotelListRS.HotelListItem> hotels, HotelListDataPost dataPost) {
		mContext = context;
		this.hotels = hotels;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = GarmeVexApp.getInstance().imageLoader;
		this.mLocation = (BDLocation) GarmeVexApp.getInstance().session.get("gps_cur_location");
		this.dataPost = dataPost;
	}
	
	
	/**
	 * Re-reads the session location along with the new list, so a refresh also picks up a newer
	 * GPS fix before notifyDataSetChanged rebinds the rows.
	 */
	public void setData(List<HotelListRS.HotelListItem> hotels, HotelListDataPost dataPost) {
		this.hotels = hotels;
		this.mLocation = (BDLocation) GarmeVexApp.getInstance().session.get("gps_cur_location");
		this.dataPost = dataPost;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list shows as an empty list, so getItem is never asked for a position.
		return hotels != null ? hotels.size() : 0;
	}

	@Override
	public HotelListRS.HotelListItem getItem(int position) {
		return hotels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Reassigned at the start of every getView call and read only within that call.
	 */
	private ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ViewHolder as its tag, so findViewById runs only when
		// a row view is first inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// The parent is passed only for layout params; the list attaches the row itself.
			convertView = mInflater.inflate(R.layout.cell_hotel_list, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.lmbgView = (ImageView) convertView.findViewById(R.id.lmbgView);
			holder.hotelbgView = (ImageView) convertView.findViewById(R.id.hotelbgView);
			holder.hotelNameView = (TextView) convertView.findViewById(R.id.hotel_name);
			holder.starDescView = (TextView) convertView.findViewById(R.id.hotel_star_desc);
			holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
			holder.starImageView = (HotelStarImageView) convertView.findViewById(R.id.starImageView);
			holder.hotelScoreView = (TextView) convertView.findViewById(R.id.hotel_score);
			
			holder.proDescLayout = (RelativeLayout) convertView.findViewById(R.id.pro_desc_layout);
			holder.proDesc = (TextView) convertView.findViewById(R.id.pro_desc);
			
			holder.lmPickedUpView = (TextView) convertView.findViewById(R.id.lm_picked_up);
			holder.lmView = (TextView) convertView.findViewById(R.id.lm);
			holder.lmPriceView = (TextView) convertView.findViewById(R.id.lm_price);
			holder.thirdPriceView = (StrikethroughTextView) convertView.findViewById(R.id.lowestThirdPrice);
			holder.lowestThirdPriceLayout = (RelativeLayout) convertView.findViewById(R.id.lowestThirdPriceLayout);
			
			holder.hotelPriceView = (TextView) convertView.findViewById(R.id.hotel_price);
			holder.hotelPickedUpView = (TextView) convertView.findViewById(R.id.hotel_picked_up);
			convertView.setTag(holder);
		}
		HotelListRS.HotelListItem hotel = getItem(position);
		imageLoader.displayImage(hotel.picture, holder.imageView, R.drawable.defalut_hotel_list_icon);
		
		holder.starDescView.setText(hotel.starDesc);
		
		// Distance is computed on the device only when no trade area is set and the search type is
		// not "3"; otherwise the text is taken from distanceDesc.
		if (TextUtils.isEmpty(dataPost.tradeArea) && !"3".equals(dataPost.keywordsType)) {
			// A fix whose latitude and longitude are both 0 is treated as no location, the same as
			// a null one. A hotel without coordinates also shows the distance as unknown.
			if (mLocation != null && (mLocation.getLatitude()!=0 || mLocation.getLongitude() != 0)
					&& !TextUtils.isEmpty(hotel.hotelLatitude) && !TextUtils.isEmpty(hotel.hotelLongitude)) {
				// The branches below treat the result as metres.
				float result = AppUtil.distanceBetween(Double.parseDouble(hotel.hotelLatitude), Double.parseDouble(hotel.hotelLongitude), mLocation.getLatitude(), mLocation.getLongitude());
				// For example, 1234 gives 1.234 and shows "1.2 km", 150000 gives 150 and shows
				// "150 km", and 850 shows "850 m".
				if (result >= 1000) {
					float kmDistance = result / 1000;
					if (kmDistance < 100) {
						holder.distanceView.setText("距我" + String.format("%.1f km", kmDistance));
					} else {
						holder.distanceView.setText("距我" + String.format("%.0f km", kmDistance));
					}
				} else {
					holder.distanceView.setText("距我" + String.format("%.0f m", result));
				}
			} else {
				holder.distanceView.setText("距离未知");
			}
		} else {
			holder.distanceView.setText(hotel.distanceDesc);
		}
		
		// An unparsable rating falls back to 0 so the star view is still reset for this row.
		try {
			holder.starImageView.setPositiveNum(Double.parseDouble(hotel.positiveNum));
		} catch (NumberFormatException exp) {
			holder.starImageView.setPositiveNum(0);
		}
		// Shows the review count in brackets, e.g. "(12)", or a no-rating label when there is no
		// comment info or the count is 0.
		if (hotel.commentInfo != null && hotel.commentInfo.totalCount > 0) {
			holder.hotelScoreView.setText("(" + hotel.commentInfo.totalCount + ")");
		} else {
			holder.hotelScoreView.setText("无评分");
		}
		
		// 类型（预订:1，特惠：2，限量特惠：3）
		if (hotel.hotelType == 1 || hotel.hotelType == 3) {
			
			// Every branch sets the visibility of each badge and price view because a recycled row
			// still carries the previous hotel's state.
			holder.lmbgView.setVisibility(View.VISIBLE);
			
			holder.hotelbgView.setVisibility(View.GONE);
			
			// When no rooms are left, the sold-out badge takes room in the row and the name is cut
			// to 8 characters.
			if (!hotel.hasRoom) {
				holder.lmPickedUpView.setVisibility(View.VISIBLE);
				holder.hotelNameView.setText(displayLMHotelName(hotel.hotelNameZh));
			} else {
				holder.lmPickedUpView.setVisibility(View.GONE);
				holder.hotelNameView.setText(hotel.hotelNameZh);
			}
			holder.lmView.setVisibility(View.VISIBLE);
			holder.lmPriceView.setVisibility(View.VISIBLE);
			holder.lmPriceView.setText("¥" + String.format("%.0f", hotel.lowestPrice));
			
			holder.lowestThirdPriceLayout.setVisibility(View.VISIBLE);
			// Type 3 shows no struck-through third-party price but keeps its layout visible.
			if (hotel.hotelType == 3) {
				//限量特惠
				holder.thirdPriceView.setVisibility(View.GONE);
			} else {
				holder.thirdPriceView.setVisibility(View.VISIBLE);
				holder.thirdPriceView.setText("¥" + String.format("%.0f", hotel.lowestThirdPrice));
			}
			holder.hotelPickedUpView.setVisibility(View.GONE);
			holder.hotelPriceView.setVisibility(View.GONE);
			// For type 3 this undoes the lm views made visible above, so the lowest price ends up
			// in hotelPriceView instead.
			if (hotel.hotelType == 3) {//限量特惠
				holder.lmView.setVisibility(View.GONE);
				holder.lmPriceView.setVisibility(View.GONE);
				holder.hotelPriceView.setVisibility(View.VISIBLE);
				holder.hotelPriceView.setText("¥" + String.format("%.0f", hotel.lowestPrice));
			}
		} else if (hotel.hotelType == 2) {
			
			// 特惠：
			holder.lmbgView.setVisibility(View.GONE);
			
			holder.hotelbgView.setVisibility(View.VISIBLE);
			
			holder.lmView.setVisibility(View.GONE);
			holder.lmPriceView.setVisibility(View.GONE);
			holder.thirdPriceView.setVisibility(View.GONE);
			
			holder.hotelNameView.setText(hotel.hotelNameZh);
			
			// INVISIBLE rather than GONE keeps the layout's space, so the rest of the row keeps
			// its place.
			holder.lowestThirdPriceLayout.setVisibility(View.INVISIBLE);
			holder.hotelPriceView.setVisibility(View.VISIBLE);
			holder.hotelPriceView.setText("¥" + String.format("%.0f", hotel.lowestPrice));
			
			holder.lmPickedUpView.setVisibility(View.GONE);
			if (!hotel.hasRoom) {
				holder.hotelPickedUpView.setVisibility(View.VISIBLE);
			} else {
				holder.hotelPickedUpView.setVisibility(View.GONE);
			}
		}
		
		if (!TextUtils.isEmpty(hotel.proDesc)) {
			holder.proDescLayout.setVisibility(View.VISIBLE);
			// 分两行显示
			int index = hotel.proDesc.length() / 2;
			// The text is split at half its length, e.g. "abcde" gives index 2 and shows "ab" then
			// "cde".
			holder.proDesc.setText(new StringBuilder().append(hotel.proDesc.substring(0, index)).append("\n").append(hotel.proDesc.substring(index)).toString());
			
		} else {
			holder.proDescLayout.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Names longer than 8 characters keep their first 8 and get "..." appended; a 10-character
	 * name shows as 8 characters plus "...".
	 */
	private String displayLMHotelName(String hotelName) {
		return hotelName.length() > 8 ? new StringBuilder().append(hotelName.substring(0, 8)).append("...").toString() : hotelName;
	}
	
	
	/**
	 * Holds the row's child views, found once at inflation and reused whenever the row is
	 * recycled.
	 */
	class ViewHolder {
		public ImageView imageView;
		
		public ImageView lmbgView;
		
		public ImageView hotelbgView;
		
		public TextView starDescView;
		public TextView hotelNameView;
		
		public TextView distanceView;
		public HotelStarImageView starImageView;
		public TextView hotelScoreView;
		public RelativeLayout lowestThirdPriceLayout;
		public TextView lmPickedUpView; 
		public TextView lmView; 
		
		public TextView lmPriceView;
		public StrikethroughTextView thirdPriceView;
		public TextView hotelPriceView;
		public TextView hotelPickedUpView;
		// 推广说明
		public RelativeLayout proDescLayout;
		public TextView proDesc;
	}

}
