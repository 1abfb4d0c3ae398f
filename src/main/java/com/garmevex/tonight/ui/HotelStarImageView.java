/*
 * Draws a five-icon star rating in a horizontal row from a value between 0 and 5, using full, half
 * and empty icons. setPositiveNum removes all child views and picks a branch by which unit
 * interval the value falls in. A whole number fills that many full icons, and any fraction is
 * drawn as one half icon after the full ones. Values below 0 or above 5 match no branch and leave
 * the row empty.
 */
package com.garmevex.tonight.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmevex.tonight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：  	酒店星级观测器
 */

public class HotelStarImageView extends LinearLayout{
	private List<ImageView> imageViews = new ArrayList<ImageView>(5);
	/**
	 * Kept for creating the icon views in setPositiveNum.
	 */
	private Context context;

	public HotelStarImageView(Context context) {
		super(context);
		this.context = context;
	}

	public HotelStarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setPositiveNum( double v) {
		removeAllViews();
		LinearLayout.LayoutParams linearLayoutParams;
		setOrientation(LinearLayout.HORIZONTAL);
		// One params object, with a right margin of 5, is shared by every icon added in this call.
		linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 85.0f);
		linearLayoutParams.rightMargin = 5;
		
		// A value of exactly 0 shows five empty icons.
		if(v == 0) {
			for (int i = 0; i < 5; i++) {
				imageViews.add(new ImageView(context));
				imageViews.get(i).setImageResource(R.drawable.rating_colorless);
				addView(imageViews.get(i), linearLayoutParams);
			}
		}
		else if(v <= 1 && v > 0) {
			// Any value in (0, 1] lands here. Exactly 1 gives one full icon, anything lower such
			// as 0.3 gives one half icon, and four empty icons follow.
			if(v == 1) {
				imageViews.add(new ImageView(context));
				imageViews.get(0).setImageResource(R.drawable.rating_colored);
				addView(imageViews.get(0), linearLayoutParams);
			} else {
				imageViews.add(new ImageView(context));
				imageViews.get(0).setImageResource(R.drawable.half_rating_color);
				addView(imageViews.get(0), linearLayoutParams);
			}
			for (int i = 1; i < 5; i++) {
				imageViews.add(new ImageView(context));
				imageViews.get(i).setImageResource(R.drawable.rating_colorless);
				addView(imageViews.get(i), linearLayoutParams);
			}
		} else if (v <= 2 && v > 1) {
			// Same pattern for (1, 2]: 1.5 gives one full icon and one half icon, then three empty
			// ones.
			if(v == 2) {
				for (int i = 0; i < 2; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
			} else {
				imageViews.add(new ImageView(context));
				imageViews.get(0).setImageResource(R.drawable.rating_colored);
				addView(imageViews.get(0), linearLayoutParams);
				imageViews.add(new ImageView(context));
				imageViews.get(1).setImageResource(R.drawable.half_rating_color);
				addView(imageViews.get(1), linearLayoutParams);
			}
			for (int i = 2; i < 5; i++) {
				imageViews.add(new ImageView(context));
				imageViews.get(i).setImageResource(R.drawable.rating_colorless);
				addView(imageViews.get(i), linearLayoutParams);
			}
		} else if (v <= 3 && v > 2) {
			// For (2, 3], a value of 3 gives three full icons and 2.5 gives two full plus a half,
			// then two empty ones.
			if(v == 3) {
				for (int i = 0; i < 3; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
			} else {
				for (int i = 0; i < 2; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
				imageViews.add(new ImageView(context));
				imageViews.get(2).setImageResource(R.drawable.half_rating_color);
				addView(imageViews.get(2), linearLayoutParams);
			}
			for (int i = 3; i < 5; i++) {
				imageViews.add(new ImageView(context));
				imageViews.get(i).setImageResource(R.drawable.rating_colorless);
				addView(imageViews.get(i), linearLayoutParams);
			}
		} else if (v <= 4 && v > 3) {
			// Example 3.5: it is not equal to 4, so three full icons, a half icon at position 3
			// and one empty icon are added, five in all.
			if(v == 4) {
				for (int i = 0; i < 4; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
				imageViews.add(new ImageView(context));
				imageViews.get(3).setImageResource(R.drawable.half_rating_color);
				addView(imageViews.get(3), linearLayoutParams);
			}
			for (int i = 4; i < 5; i++) {
				imageViews.add(new ImageView(context));
				imageViews.get(i).setImageResource(R.drawable.rating_colorless);
				addView(imageViews.get(i), linearLayoutParams);
			}
		} else if (v <= 5 && v > 4) {
			// Above 4 the full and half icons already fill all five positions, so this branch adds
			// no empty icons. For example, 4.2 gives four full icons and one half.
			if(v == 5) {
				for (int i = 0; i < 5; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					imageViews.add(new ImageView(context));
					imageViews.get(i).setImageResource(R.drawable.rating_colored);
					addView(imageViews.get(i), linearLayoutParams);
				}
				imageViews.add(new ImageView(context));
				imageViews.get(4).setImageResource(R.drawable.half_rating_color);
				addView(imageViews.get(4), linearLayoutParams);
			}
		}
	}
}
