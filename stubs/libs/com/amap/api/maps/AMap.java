// Stand-in for the AMap map SDK (com.amap.api.maps): the map behind a SupportMapFragment. It keeps
// its markers, camera and listeners, and draws into the fragment's FrameLayout on the main looper:
// each marker as its icon, the open info window above its marker, no map tiles. Tapping a marker,
// the info window or the map calls the app's listeners with the same Marker objects it handed out;
// dragging the map moves the camera. Every camera move ends with onCameraChangeFinish.
package com.amap.api.maps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

public class AMap implements Marker.Owner {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3);
	private volatile Marker infoMarker;
	private FrameLayout view;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;

	private final Runnable draw = new Runnable() {
		@Override
		public void run() {
			if (view != null)
				draw();
		}
	};

	/** Draws into the given view from now on (null: draws nowhere). */
	void setView(FrameLayout v) {
		view = v;
		if (v != null)
			v.setOnTouchListener(new View.OnTouchListener() {
				private float downX, downY;

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
						downX = ev.getX();
						downY = ev.getY();
					} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
						float dx = ev.getX() - downX, dy = ev.getY() - downY;
						Projection p = getProjection();
						if (Math.hypot(dx, dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
							Point centre = p.toScreenLocation(camera.target);
							moveCamera(new CameraUpdate(new CameraPosition(p.fromScreenLocation(
									new Point(Math.round(centre.x - dx), Math.round(centre.y - dy))), camera.zoom)));
						} else if (mapClickListener != null) {
							mapClickListener.onMapClick(p.fromScreenLocation(new Point((int) ev.getX(), (int) ev.getY())));
						}
					}
					return true;
				}
			});
		redraw();
	}

	private void redraw() {
		handler.removeCallbacks(draw);
		handler.post(draw);
	}

	private void draw() {
		view.removeAllViews();
		Projection projection = getProjection();
		Marker open = infoMarker;
		int openTop = 0;
		for (final Marker marker : markers) {
			ImageView icon = new ImageView(view.getContext());
			if (marker.getIcon() != null)
				marker.getIcon().applyTo(icon);
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
				}
			});
			icon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			Point p = projection.toScreenLocation(marker.getPosition());
			// The icon's bottom centre sits on the point.
			place(icon, p.x - icon.getMeasuredWidth() / 2, p.y - icon.getMeasuredHeight());
			if (marker == open)
				openTop = p.y - icon.getMeasuredHeight();
		}
		if (open != null && infoWindowAdapter != null) {
			final Marker marker = open;
			View window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
			if (window != null) {
				window.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (infoWindowClickListener != null)
							infoWindowClickListener.onInfoWindowClick(marker);
					}
				});
				window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				Point p = projection.toScreenLocation(marker.getPosition());
				place(window, p.x - window.getMeasuredWidth() / 2, openTop - window.getMeasuredHeight());
			}
		}
	}

	private void place(View child, int left, int top) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = left;
		lp.topMargin = top;
		view.addView(child, lp);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** The stand-in map has no location layer of its own to style. */
	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		markers.clear();
		infoMarker = null;
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Moves at once; the listener hears of it on the main looper, as after a drawn frame. */
	public void moveCamera(CameraUpdate update) {
		final CameraPosition position = update.position;
		camera = position;
		redraw();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(position);
					cameraChangeListener.onCameraChangeFinish(position);
				}
			}
		});
	}

	/** The stand-in map does not animate: the same as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The projection for the current camera and the view's size (the screen's before layout). */
	public Projection getProjection() {
		FrameLayout v = view;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		boolean laidOut = v != null && v.getWidth() > 0 && v.getHeight() > 0;
		return new Projection(camera, laidOut ? v.getWidth() : dm.widthPixels, laidOut ? v.getHeight() : dm.heightPixels);
	}

	@Override
	public void showInfoWindow(Marker marker) {
		if (markers.contains(marker)) {
			infoMarker = marker;
			redraw();
		}
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (infoMarker == marker) {
			infoMarker = null;
			redraw();
		}
	}

	@Override
	public void remove(Marker marker) {
		markers.remove(marker);
		hideInfoWindow(marker);
		redraw();
	}
}
