/*
 * Lists trade areas, grouping the rows after the first under letter headers taken from each
 * tagName's first character. A row's header shows only where that letter differs from the previous
 * row's. Each row is a code-built ViewHolder kept in the view's tag and reused through
 * convertView, so every bind sets both the visibility and the text of the header.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevex.tonight.domain.TradeAreaData;

import java.util.List;

/**
 * Trade areas for the filter. Row 0 is the unprefixed "all" entry; every other tagName reads
 * "<LETTER>  <name>", so a row shows the name alone, under a letter header where the letter
 * changes.
 */
public class TradeAreaAdapter extends BaseAdapter {
	private Context mContext;
	private List<TradeAreaData.TradeAreaItem> items;

	public TradeAreaAdapter(Context context, List<TradeAreaData.TradeAreaItem> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public TradeAreaData.TradeAreaItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder rides in the view's tag so recycled rows skip building views again.
		if (convertView == null) {
			holder = new ViewHolder(mContext);
			convertView = holder.row;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String tagName = getItem(position).tagName;
		if (position == 0) {
			// Row 0 carries no letter, so its text is shown whole and without a header.
			holder.header.setVisibility(View.GONE);
			holder.name.setText(tagName);
		} else {
			char letter = tagName.charAt(0);
			// Row 1 always gets a header, because row 0 has no letter to compare. For example, a
			// previous "B  x" followed by "C  y" shows header "C".
			boolean newLetter = position == 1 || getItem(position - 1).tagName.charAt(0) != letter;
			holder.header.setVisibility(newLetter ? View.VISIBLE : View.GONE);
			// The text is set even when the header is hidden, so a recycled row never keeps an old
			// letter.
			holder.header.setText(String.valueOf(letter));
			// Drops the letter and the spaces after it: "C  Foo" shows "Foo".
			holder.name.setText(tagName.substring(1).trim());
		}
		return convertView;
	}

	/**
	 * A row built in code: an optional grey letter header above the name.
	 */
	static class ViewHolder {
		LinearLayout row;
		TextView header;
		TextView name;

		ViewHolder(Context context) {
			// The 12dp padding in pixels. The header uses a quarter of it vertically, so it is
			// thinner than a name row.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			header = new TextView(context);
			header.setBackgroundColor(0xffeeeeee);
			header.setTextColor(Color.GRAY);
			header.setPadding(pad, pad / 4, pad, pad / 4);
			row.addView(header);
			name = new TextView(context);
			name.setTextColor(Color.BLACK);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			name.setPadding(pad, pad, pad, pad);
			row.addView(name);
		}
	}
}
