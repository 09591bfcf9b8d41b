/*
 * Stand-in for Google Maps' MapFragment (Google Maps is not served). It draws no map: its view
 * lists as text the markers it was given and the camera's bounds.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

	private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();
	private GoogleMap mMap;

	public void getMapAsync(OnMapReadyCallback callback) {
		mPending.add(callback);
		deliver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setPadding(24, 24, 24, 24);
		mMap = new GoogleMap(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deliver();
	}

	/** The map is ready once its view exists; callbacks run on the main thread after that. */
	private void deliver() {
		if (mMap == null || mPending.isEmpty()) {
			return;
		}
		final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPending);
		mPending.clear();
		getView().post(new Runnable() {
			@Override
			public void run() {
				for (OnMapReadyCallback callback : callbacks) {
					callback.onMapReady(mMap);
				}
			}
		});
	}
}
