/*
 * Pages through hotel photos with one inflated image view per page, showing the default hotel
 * picture until the image loader fills it in. Pages are keyed by their own views: instantiateItem
 * adds and returns the view, isViewFromObject compares identity and destroyItem removes it.
 */
package com.garmevex.tonight.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.salesuite.saf.imagecache.ImageLoader;

import com.garmevex.tonight.R;
import com.garmevex.tonight.app.GarmeVexApp;
import com.garmevex.tonight.domain.HotelDetailResponse;

import java.util.List;

public class HotelImagePagerAdapter extends PagerAdapter {
	
	private List<HotelDetailResponse.Image> images;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	
	public HotelImagePagerAdapter(List<HotelDetailResponse.Image> images){
		this.images = images;
		// An empty list gets one image with an empty URL added to the caller's own list, so the
		// pager still shows a single page.
		if(images.size() == 0){
			HotelDetailResponse.Image image = new HotelDetailResponse.Image();
			image.imageUrl = "";
			images.add(image);
		}
		inflater = (LayoutInflater)GarmeVexApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = GarmeVexApp.getInstance().imageLoader;
	}
	
	@Override
	public int getCount() {
		int count;
		if (images == null) {
			count = 0;
		}
		else {
			int imageCount = images.size();
			// At most 10 pages are shown, so 14 images give 10 pages.
			count = imageCount > 10 ? 10 : imageCount; 
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { 
		
	}

	@Override
	public Parcelable saveState() {
		// No page state is kept across saves.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public Object instantiateItem(View imageContainer, int position) {
		
		ViewPager pager = (ViewPager)imageContainer;
		
		View itemView = inflater.inflate(R.layout.image_page, pager, false);
		
		ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
		// The default picture is set as the background and is also passed to the loader as its
		// placeholder.
		imageView.setBackgroundResource(R.drawable.default_hotel_detail_icon);
		if(images.get(position) != null){
			imageLoader.displayImage(images.get(position).imageUrl, imageView,R.drawable.default_hotel_detail_icon);
		}
		
		pager.addView(itemView, 0);
		
		return itemView;
	}

	@Override
	public void destroyItem(View imageContainer, int position, Object object) {
		((ViewPager)imageContainer).removeView((View)object);
	}
}
