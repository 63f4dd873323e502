/*
 * Places a map fragment into the activity and draws contacts' cached check-ins on it. create
 * inserts the fragment, requests the map asynchronously and connects a location client. onMapReady
 * stores the map and sets mapReady, and onConnected centres the camera on the last known position.
 * drawRoute adds a marker at a contact's newest cached location and a line through its normal
 * points. createMarker records each marker position in routePoints for zoomToFit, until
 * clearMarkers resets both.
 */
package co.ralvazo.maps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import co.ralvazo.extentions.hereiam.LocationCache;
import co.ralvazo.extentions.hereiam.LocationUtil;
import co.ralvazo.model.Location2;
import co.ralvazo.play.R;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.image.PhotoUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapsHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    private GoogleMap map;
    private boolean mapReady = false;
    /**
     * Positions of the markers created so far; zoomToFit frames them and clearMarkers empties the
     * list.
     */
    private List<LatLng> routePoints;
    GoogleApiClient apiClient;

    private MapsHelper(){
        routePoints = new ArrayList(10);
    }

    /**
     * The map arrives later through onMapReady; clearMarkers and zoomToFit use it without a null
     * check, so they need isMapReady to be true first.
     */
    public static MapsHelper create(Activity activity) {
        MapsHelper helper = new MapsHelper();
        MapFragment fragment = MapFragment.newInstance();
        fragment.getMapAsync(helper);
        activity.getFragmentManager().beginTransaction().replace(R.id.mapview, fragment).commit();
        helper.connect(activity);
        return helper;
    }

    protected synchronized void connect(Activity activity) {
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);
        mapReady = true;
    }

    public void clearMarkers(){
        map.clear();
        routePoints.clear();
    }

    /**
     * Returns null when the contact has no cache or the cache is empty. Otherwise the newest
     * location becomes the marker position and is appended to routePoints. The icon is the
     * contact's thumbnail scaled to 75 x 75 and cut to a circle, or the friend_loc drawable when
     * there is no thumbnail path.
     */
    MarkerOptions createMarker(String uniqueId,String displayName, LocationCache cache) {

        if (cache == null) {
            return null;
        }
        Location2 location = (Location2) cache.peekLast();
        if (location == null) {
            return null;
        }
        LatLng position = new LatLng(location.latitude, location.longitude);
        routePoints.add(position);
        // The title is the display name, two spaces, then the formatted id in parentheses.
        String title = displayName + "  (" + ContactUtils.formatContactId(uniqueId) + ")";
        MarkerOptions marker = null;
        String thumbnailPath = PhotoUtils.getThumbPath(uniqueId);
        if(!TextUtils.isEmpty(thumbnailPath)) {
            Bitmap original = BitmapFactory.decodeFile(thumbnailPath);
            int w = 75;
            int h = 75;
            Bitmap resized = Bitmap.createScaledBitmap(original, w, h, false);
           Bitmap circle =  PhotoUtils.toCircle(resized);
            marker = new MarkerOptions().position(position).title(title)
                    .icon(BitmapDescriptorFactory.fromBitmap(circle));
        }

        if (marker == null) {
            marker = new MarkerOptions().position(position).title(title).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.friend_loc));
        }
        return marker;
    }

    /**
     * Does nothing until the map is set or when the contact has no cached locations. Only points
     * with status NORMAL join the 5 px blue geodesic line, while the marker uses the newest point
     * whatever its status.
     */
    public void drawRoute(String contact, String displayName) {
        LocationCache checkIns = LocationUtil.cachedLocations.get(contact);

        if (checkIns != null && map != null) {
            MarkerOptions marker = createMarker(contact, displayName, checkIns);
            if (marker != null) {
                map.addMarker(marker);
            }
            PolylineOptions pLine = new PolylineOptions().width(5.0F).color(Color.BLUE).geodesic(true);

            for (Iterator iterator = checkIns.iterator(); iterator.hasNext();) {
                Location2 location = (Location2) iterator.next();
                if (location.pointStatus == Location2.PointStatus.NORMAL) {
                    Log.i("Google maps helper", "drawing lines for " + location);
                    pLine.add(new LatLng(location.latitude, location.longitude));
                }
            }

            map.addPolyline(pLine);
        }
    }

    public boolean isMapReady(){
        return mapReady;
    }

    /**
     * Builds bounds from the given location and every route point, then fits the camera to them
     * with 50 px padding; with no route points, the bounds hold just that one location.
     */
    public void zoomToFit(Location2 location) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.include(new LatLng(location.latitude, location.longitude));
        for (LatLng p : routePoints) {
            bounds.include(p);
        }
        int padding = 50;
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
        map.moveCamera(cu);
    }

    public void onIdle() {
    }

    public void moveCameraTo(Location c) {
        // A null location, as when no last location is known, or a map not yet set leaves the
        // camera where it is.
        if ( c != null && map != null) {
           CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().
                    target(new LatLng(c.getLatitude(), c.getLongitude())).zoom(14).build());
            map.moveCamera(cu);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Can run before onMapReady, in which case moveCameraTo skips the move.
        Location last = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        moveCameraTo(last);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("Google maps helper", "connction failed " + connectionResult.toString());
    }


}
