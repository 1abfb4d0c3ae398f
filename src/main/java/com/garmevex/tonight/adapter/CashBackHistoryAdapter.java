/*
 * Binds a list of cash-back records to rows of a list view, reusing inflated rows through a
 * ViewHolder kept in each row's tag. Each row shows the record's amount, signed and coloured by
 * its type and status, and its status description.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.domain.CashBackResponse.CashBackItem;

import java.util.List;

public class CashBackHistoryAdapter extends BaseAdapter{
	
	private Context context;
	private List<CashBackItem> result;
	private LayoutInflater mInflater;
	
	public CashBackHistoryAdapter(Context context,List<CashBackItem> result){
		this.context = context;
		this.result = result;
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return result != null ? result.size() : 0;
	}

	@Override
	public CashBackItem getItem(int position) {
		return result != null ? result.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Shared across calls and reassigned at the start of every getView, so it refers only to the
	 * row being bound.
	 */
	private ViewHolder holder;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as its tag, set when it was first inflated
		// below.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.cash_back_history_item, parent, false);
			holder = new ViewHolder();
			holder.amountView = (TextView) convertView.findViewById(R.id.amount);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
		}
		
		CashBackItem cbi = getItem(position);
		Resources resource = context.getResources();
		// Only status 3 gets a sign: type 0 shows as +￥ in green, type 1 as -￥ in orange, so type
		// 1, status 3, amount 20 reads -￥20. Any other combination shows a plain amount in the
		// weak text colour.
		if(cbi.type == 0 && cbi.status == 3){
			holder.amountView.setText("+￥"+cbi.amount);
			holder.amountView.setTextColor(resource.getColor(R.color.app_green));
		}else if(cbi.type == 1 && cbi.status == 3){
			holder.amountView.setText("-￥"+cbi.amount);
			holder.amountView.setTextColor(resource.getColor(R.color.app_orange));
		}else{
			holder.amountView.setText("￥"+cbi.amount);
			holder.amountView.setTextColor(resource.getColor(R.color.weak_text_color));
		}
		holder.descView.setText(cbi.statusDesc);
		
		return convertView;
	}
	
	class ViewHolder{
		public TextView amountView;
		public TextView descView;
		public ImageView arrowView;
	}
}
