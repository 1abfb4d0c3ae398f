// Stand-in for the AMap map SDK (com.amap.api.maps.model): a marker image, from a drawable
// resource or a bitmap.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDescriptor {

	private final int resId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		this.resId = resId;
		this.bitmap = bitmap;
	}

	/** Shows this image in the given view. */
	public void applyTo(ImageView view) {
		if (bitmap != null)
			view.setImageBitmap(bitmap);
		else
			view.setImageResource(resId);
	}
}
