/*
 * Stand-in for Google Maps' GoogleMap (Google Maps is not served). It keeps the markers, the
 * camera and the location layer, and shows them as text in its view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	private final TextView mView;
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCamera;
	private boolean mMyLocationEnabled;

	GoogleMap(TextView view) {
		mView = view;
	}

	public void clear() {
		mMarkers.clear();
		show();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		show();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
		show();
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		for (MarkerOptions marker : mMarkers) {
			text.append(marker.getTitle()).append(" - ").append(marker.getSnippet())
					.append(" ").append(marker.getPosition()).append('\n');
		}
		if (mCamera != null) {
			text.append("Camera: ").append(mCamera.bounds).append(", padding ").append(mCamera.padding).append('\n');
		}
		if (mMyLocationEnabled) {
			text.append("My location shown\n");
		}
		mView.setText(text);
	}
}
