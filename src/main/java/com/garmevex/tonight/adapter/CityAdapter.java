/*
 * Feeds a city list that has a fast-scroll section index. Position 0 is a header showing the
 * auto-located city name from the app session, and later positions map to cities shifted by one
 * row. Section start positions are computed once in the constructor from the section labels, the
 * hot-city count and a pinyin list, then kept in indexMap so getView can show a header above the
 * first city of each section.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.CityListRS;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private List<CityListRS.City> cities;
	private List<CityListRS.City> hotCities = new ArrayList<CityListRS.City>();
	private String[] sections;
	private ArrayList<String> pingYinData = new ArrayList<String>();;
	private LayoutInflater mInflater;
	/**
	 * Maps a list position to the label of the section starting there; a later section resolving
	 * to the same position overwrites the earlier one.
	 */
	private SparseArray<String> indexMap = new SparseArray<String>();

	public CityAdapter(Context context, List<CityListRS.City> normalCities, List<CityListRS.City> hotCities,String[] sections,ArrayList<String> pings) {
		mContext = context;
		this.cities = normalCities;
		this.hotCities = hotCities;
		this.sections = sections;
		this.pingYinData = pings;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Runs after every field is assigned because getPositionForSection reads sections,
		// hotCities, pingYinData and the city count.
		for (int i = 0; i < sections.length; i++) {
			indexMap.put(getPositionForSection(i), sections[i]);
		}
	}

	@Override
	public int getCount() {
		return cities != null ? cities.size() : 0;
	}

	@Override
	public CityListRS.City getItem(int position) {
		// Position 0 is the header row, so list position n shows city n-1.
		return cities.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(position == 0){
			// The header is inflated fresh on each call and given no tag, so it is never taken for
			// a recycled city row.
			LinearLayout headerView = (LinearLayout) mInflater.inflate(R.layout.city_list_header, null);
			TextView cityDesc = (TextView) headerView.findViewById(R.id.city_header_desc);
			if (GarmeVexApp.getInstance().session.get("cur_cityname") != null && !TextUtils.isEmpty(GarmeVexApp.getInstance().session.get("cur_cityname").toString())) {
				String cityName = GarmeVexApp.getInstance().session.get("cur_cityname").toString();
				// A trailing 市 is cut from names longer than one character, so a three-character
				// name ending in it keeps its first two characters.
				if(cityName != null && cityName.length() > 1 && cityName.endsWith("市")){
					cityDesc.setText(cityName.substring(0, cityName.length()-1) + " (自动定位城市)");
				}else{
					cityDesc.setText(cityName + " (自动定位城市)");
				}
			}else{
				cityDesc.setText("正在定位中");
			}
			return headerView;
		}else{
			// The tag check rejects a recycled header view, which carries no ViewHolder.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.city_item, parent, false);
				holder = new ViewHolder();
				holder.cityName = (TextView) convertView.findViewById(R.id.cityname);
				holder.header = (LinearLayout) convertView.findViewById(R.id.header);
				holder.indexName = (TextView) convertView.findViewById(R.id.indexname);
				holder.moon = (ImageView) convertView.findViewById(R.id.moon);
				convertView.setTag(holder);
			}
			CityListRS.City city = getItem(position);
			holder.cityName.setText(city.name);
			// The moon icon shows when cityType starts with the character 1.
			if('1' == city.cityType.charAt(0)){
				holder.moon.setVisibility(View.VISIBLE);
			}else{
				holder.moon.setVisibility(View.GONE);
			}
			if (indexMap.indexOfKey(position)>=0) {
				holder.header.setVisibility(View.VISIBLE);
				// Position 1 always gets the hot-city label; any other position whose section
				// label is 热 hides its header instead.
				if(position == 1){
					holder.indexName.setText("热门城市");
				}else{
					if("热".equals(indexMap.get(position).toString())){
						holder.header.setVisibility(View.GONE);
					}else{
						holder.indexName.setText(indexMap.get(position).toString());
					}
				}
			} else {
				holder.header.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView cityName;
		LinearLayout header;
		TextView indexName;
		ImageView moon;
	}

	@Override
	public int getPositionForSection(int section) {// 获取section首位置
		String str = getSection(section);
		int size = getCount();
		if("定".equals(str)){
			return 0;
		}else if("热".equals(str)){
			return 1;
		}else{
			// Ordinary sections start after the header row and the hot cities. With 4 hot cities
			// and the first matching pinyin entry at index 2, the section starts at 2 + 1 + 4 = 7;
			// with no match it falls back to 0.
			int index = 1;
			if(hotCities.size() > 0){
				index = index + hotCities.size();
			}
			for (int i = 0; i < size; ++i) {
				if(match(String.valueOf(pingYinData.get(i)),str)){
					return i+index;
				}
			}
			return 0;
		}
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	
	@Override
	public Object[] getSections() {
		return sections;
	}

	public String getSection(int section) {
		return sections[section];
	}

	/**
	 * Only the first characters are compared, and a label longer than the pinyin string never
	 * matches.
	 */
	private boolean match(String str, String cha) {
		if (str == null)
			return false;
		if (cha == null)
			return false;
		if (cha.length() > str.length())
			return false;
		char s = cha.charAt(0);
		char c = str.charAt(0);
		if (s == c) {
			return true;
		}
		return false;
	}
}
