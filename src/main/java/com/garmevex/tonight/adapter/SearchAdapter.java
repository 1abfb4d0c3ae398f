/*
 * Backs a list of autocomplete search results, drawing each one with a keyword row whose moon icon
 * shows only when the item's type is "1". The constructor checks once whether the last item's
 * keywords equal the clear-history string and, if so, records that index so getView draws it with
 * a separate footer layout. Both row kinds are recycled through view holders kept as the view's
 * tag. A recycled view carrying the other holder type is thrown away and a new one is inflated.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.domain.AutoCompleteRS.ResultItem;

import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private Context mContext;
    private List<ResultItem> items;
    private LayoutInflater mInflater;
    private ViewHolder holder;
    /**
     * holder and footerHolder keep only the holder used by the latest getView call; no row reads
     * them later, so they carry no state between rows.
     */
    private FooterViewHolder footerHolder;
    // 清除历史位置
	private int footPosition = -1;

    /**
     * footPosition is decided once here from the list as passed in. Example: four items whose last
     * keywords equal the clear-history text give footPosition 3. An empty list, or an ordinary
     * last keyword, leaves it at -1 so no row is treated as the footer.
     */
    public SearchAdapter(Context context, List<ResultItem> items) {
        mContext = context;
        this.items = items;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The size check keeps get(size - 1) from throwing on an empty list; the last item's
        // keywords must be non-null, since equals is called on it.
        if (this.items != null && this.items.size() > 0) {
        	ResultItem item = this.items.get(this.items.size() - 1);
        	// 加载清除历史item
        	if (item.keywords.equals(mContext.getString(R.string.clear_history))) {
        		footPosition = this.items.size() - 1;
        	}
        }
    }

    public int getCount() {
        // A null list reports zero rows, so the list never asks getItem for a position.
        return items != null ? items.size() : 0;
    }

    public ResultItem getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	// 清除历史item，赋予自定义布局及数据
    	if (position == footPosition) {
    		// Both layouts share one pool of recycled views, so convertView may hold the other
    		// holder type; the instanceof test makes such a view be inflated anew instead of being
    		// cast wrongly.
    		if (convertView == null || !(convertView.getTag() instanceof FooterViewHolder)) {
    			footerHolder = new FooterViewHolder();
    			convertView = mInflater.inflate(
    					R.layout.clear_history_item, null);
    			footerHolder.itemText = (TextView) convertView
    					.findViewById(R.id.text);
    			convertView.setTag(footerHolder);
    		} else {
    			footerHolder = (FooterViewHolder) convertView.getTag();
    		}
    		// The footer text comes from resources rather than from the item, so it matches the
    		// string the constructor compared against.
    		footerHolder.itemText.setText(R.string.clear_history);
    	} else {	// 正常item，赋予自定义布局及数据
    		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
    			holder = new ViewHolder();
    			convertView = mInflater.inflate(
    					R.layout.autocomplete_item, null);
    			holder.moonIcon = (ImageView) convertView.findViewById(R.id.moon);
    			holder.itemText = (TextView) convertView.findViewById(R.id.text);
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		ResultItem item = getItem(position);
    		holder.itemText.setText(item.keywords);
    		// Calling equals on the literal makes a null type simply hide the icon.
    		if ("1".equals(item.type)) {
    			holder.moonIcon.setVisibility(View.VISIBLE);
    		} else {
    			holder.moonIcon.setVisibility(View.GONE);
    		}
    	}
        return convertView;
    }

    class ViewHolder {
        public ImageView moonIcon;
        public TextView itemText;
    }
    
    class FooterViewHolder {
        public TextView itemText;
    }
}
