/*
 * Lists hotel brands as single text rows, one per item, in list order. Rows are plain TextViews
 * built in code and reused through convertView.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmevex.tonight.domain.HotelBrandData;

import java.util.List;

/**
 * Hotel brands for the filter, in server order; row 0 is the "all brands" entry.
 */
public class HotelBrandAdapter extends BaseAdapter {
	private Context mContext;
	private List<HotelBrandData.HotelBrandItem> items;

	public HotelBrandAdapter(Context context, List<HotelBrandData.HotelBrandItem> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public HotelBrandData.HotelBrandItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever creates TextViews, so every recycled view
		// is one.
		TextView name = (TextView) convertView;
		if (name == null) {
			// 12dp of padding in pixels: on a screen of density 2.0 that is 24px on each side.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
			name = new TextView(mContext);
			name.setTextColor(Color.BLACK);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			name.setPadding(pad, pad, pad, pad);
		}
		name.setText(getItem(position).brandName);
		return name;
	}
}
