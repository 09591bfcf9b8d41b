/*
 * Shows each row of the pois table as a map marker and fits the camera around all of them, plus
 * the user's location when fine-location permission is held. onCreate checks Play services and
 * requests the map asynchronously. onMapReady stores the map, asks for or enables location, then
 * reads rows through PoisQuery. A refused permission is recorded in onRequestPermissionsResult and
 * shown as a dialog on the next onResume.
 */
package se.galvilor.matfestival.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import se.galvilor.commons.android.content.db.DbUtility;
import se.galvilor.matfestival.R;
import se.galvilor.matfestival.db.entry.PoiEntryType;
import se.galvilor.matfestival.util.InconsistentDbException;
import se.galvilor.matfestival.util.PermissionUtils;

public class MapFragment extends com.google.android.gms.maps.MapFragment implements
        OnMapReadyCallback {

    /**
     * Request code that onRequestPermissionsResult compares against, so results for other requests
     * are ignored here.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Set in onMapReady; enableMyLocation does not turn on the location layer while it is null.
     */
    private GoogleMap mMap = null;

    /**
     * Set on a refused request and cleared once onResume shows the dialog, so the dialog appears
     * once per resume after a refusal.
     */
    private boolean mPermissionDenied = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Shows a long toast when Play services report anything other than SUCCESS; getMapAsync is
        // called either way.
        checkPlayServices();

        getMapAsync(this);
    }

    private boolean checkPlayServices() {
        boolean status = true;

        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();

        int result = googleApi.isGooglePlayServicesAvailable(getContext());
        if (result != ConnectionResult.SUCCESS) {
            Toast.makeText(getContext(),
                    R.string.install_google_play_services,
                    Toast.LENGTH_LONG).show();

            status = false;
        }

        return status;
    }

    /**
     * Indices follow the projection order: LAT 0 and LNG 1 are the two column names DbUtility
     * derives from the gps field, then title and short description.
     */
    public interface PoisQuery {

        String[] PROJECTION = {
                DbUtility.getLatFieldName(PoiEntryType.FIELD_GPS),
                DbUtility.getLonFieldName(PoiEntryType.FIELD_GPS),
                PoiEntryType.FIELD_TITLE,
                PoiEntryType.FIELD_SHORT_DESCRIPTION
        };

        int LAT = 0;
        int LNG = 1;
        int TITLE = 2;
        int SHORT_DESCRIPTION = 3;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // Runs before the markers are added. Without permission it only starts the request, and a
        // later grant handled in onRequestPermissionsResult calls it again to turn the layer on.
        enableMyLocation();

        map.clear();

        Context context = getContext();

        Cursor cursor = context.getContentResolver().query(
                DbUtility.getTableContentUri(context, PoiEntryType.DB_TABLE),
                PoisQuery.PROJECTION,
                null,
                null,
                null);

        // verify the existence of the data
        if (cursor == null) {
            throw new InconsistentDbException();
        }

        // Every marker position is included, so the built bounds are the smallest box that holds
        // all points.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        while (cursor.moveToNext()) {
            double lat = DbUtility.getGeoCoordinate(cursor, PoisQuery.LAT);
            double lng = DbUtility.getGeoCoordinate(cursor, PoisQuery.LNG);

            LatLng latLng = new LatLng(lat, lng);

            MarkerOptions marker = new MarkerOptions();
            marker.position(latLng);

            marker.title(cursor.getString(PoisQuery.TITLE));
            marker.snippet(cursor.getString(PoisQuery.SHORT_DESCRIPTION));

            map.addMarker(marker);

            boundsBuilder.include(latLng);
        }

        cursor.close();

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
        // which happens when the pois table has no rows.
        LatLngBounds bounds = boundsBuilder.build();

        // getDimension returns pixels as a float; the cast drops the fraction, e.g. 32.5 becomes
        // 32.
        int padding = (int) getResources().getDimension(R.dimen.map_padding);

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }


    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            PermissionUtils.requestPermission((AppCompatActivity) getActivity(),
                    LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    true);

        } else if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.isPermissionGranted(permissions,
                    grantResults,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Calls enableMyLocation again, which now passes the permission check and enables
                // the layer if mMap is set.
                enableMyLocation();

            } else {
                mPermissionDenied = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPermissionDenied) {
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    private void showMissingPermissionError() {
        // Shown through the support fragment manager, which needs the host to be an
        // AppCompatActivity; the true flag goes to PermissionUtils as given.
        PermissionUtils.PermissionDeniedDialog.newInstance(true)
                .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
    }

    @Override
    public Context getContext() {
        // the hosting activity serves as context
        return getActivity();
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }
}
