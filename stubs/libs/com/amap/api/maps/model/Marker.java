// Stand-in for the AMap map SDK (com.amap.api.maps.model): a marker on the map. The map hands the
// same object to its listeners, so identity equality is what the app compares.
package com.amap.api.maps.model;

public class Marker {

	/** The map that drew the marker. */
	public interface Owner {

		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		void remove(Marker marker);
	}

	private final Owner owner;
	/**
	 * These are fixed at creation; AMap's Marker also has setters for position, title, snippet and
	 * icon.
	 */
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}

	public void destroy() {
		owner.remove(this);
	}
}
