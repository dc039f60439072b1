package ch.albenor.pathshare.session.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.LocationHolder;
import ch.albenor.pathshare.session.MapState;
import ch.albenor.pathshare.session.Participant;
import ch.albenor.pathshare.presenters.SessionPresenter;
import ch.albenor.pathshare.sdk.location.TrackedLocation;
import ch.albenor.pathshare.ui.fragments.CustomMapFragment;
import ch.albenor.pathshare.wrappers.Ping;
import ch.albenor.pathshare.wrappers.Signal;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible for drawing the UI elements on top of the map
 */
public class MapController {

    private DisplayMetrics displayMetrics;
    private SessionPresenter sessionModel;
    private HashMap<String, Marker> markers = new HashMap<>();
    private Marker destinationMarker;
    private GoogleMap map;
    private MapState mapState;

    /**
     * LatLngEvaluator is responsible for animating the marker movements
     */
    private class LatLngEvaluator implements TypeEvaluator<LatLng> {
        final double lngDelta;
        final double latDelta;

        /**
         * The deltas are fixed when the evaluator is built, so evaluate ignores endValue and needs
         * startValue to equal the initial point. For example, 47.0 to 47.2 at fraction 0.5 gives
         * 47.1.
         */
        LatLngEvaluator(LatLng initialPoint, LatLng finalPoint) {
            latDelta  = finalPoint.latitude  - initialPoint.latitude;
            lngDelta  = finalPoint.longitude - initialPoint.longitude;
        }
        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            // This is plain linear interpolation in degrees.
            double latitude  = latDelta * fraction + startValue.latitude;
            double longitude = lngDelta * fraction + startValue.longitude;
            return new LatLng(latitude, longitude);
        }
    }

    public MapController(DisplayMetrics displayMetrics, SessionPresenter sessionModel) {
        this.displayMetrics = displayMetrics;
        this.sessionModel   = sessionModel;
        this.mapState       = sessionModel.getMapState();
    }

    private MapState getMapState() { return mapState; }

    private DisplayMetrics getDisplayMetrics() { return displayMetrics; }

    /**
     * Calculate a visual padding in px for the map view
     *
     * @return The padding in display-dependent "pixel" units
     */
    private int getMapPadding() {
        // Converts 70 dp to pixels, e.g. density 2.0 gives 140 px.
        final float scale = getDisplayMetrics().density;
        return (int)(70 * scale);
    }

    /**
     * Get a marker by its session token. If one doesn't exist already, add a new one to the map and return that.
     *
     * @param participant The participant data
     * @return The found or added marker for the given participant
     */
    private Marker getOrCreateMarker(Participant participant) {
        // Markers are keyed by session token. The icon and starting position are set only when the
        // marker is first created.
        Marker marker = markers.get(participant.getSessionToken());
        if(marker == null) {
            // Anchor 0.5/0.5 centres the icon on the position.
            marker = getMap().addMarker(new MarkerOptions()
                    .position(participant.getLatLng())
                    .icon(BitmapDescriptorFactory.fromResource(participant.getMarkerIcon()))
                    .anchor(0.5f, 0.5f));
            markers.put(participant.getSessionToken(), marker);
        }
        return marker;
    }

    /**
     * This method is used to initialize and configure the map in a necessary way.
     */
    private void configureMap() {
        // Does nothing until onMapReady has stored a map.
        if(map == null) return;

        getMap().setMyLocationEnabled(false);
        getMap().setIndoorEnabled(true);
        getMap().setBuildingsEnabled(true);
        getMap().getUiSettings().setZoomControlsEnabled(false);
        getMap().getUiSettings().setZoomGesturesEnabled(true);
        getMap().getUiSettings().setMapToolbarEnabled(true);

        // Map taps and fragment drags post the same Ping.
        getMap().setOnMapClickListener((e) -> {
            EventBusHolder.getEventBus().post(new Ping());
        });
    }

    /**
     * Add the destination marker to the given position
     *
     * @param position The position to add the destination marker to
     */
    private void addDestinationMarker(LatLng position) {
        destinationMarker = getMap().addMarker(new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination)));
    }

    private void removeDestinationMarker() {
        if(destinationMarker == null) {
            return;
        }
        destinationMarker.remove();
        destinationMarker = null;
    }

    private void moveDestinationMarker(LatLng position) {

        // Requires an existing destination marker; updateDestination checks for one before
        // calling.
        destinationMarker.setPosition(position);
    }

    /**
     * Animate the given marker to the provided position
     *
     * @param marker         The marker to be animated
     * @param finalPosition  The the position to animate the marker to
     */
    private void animateMarker(Marker marker, LatLng finalPosition) {
        // The animator resolves "position" to Marker.setPosition and starts from the marker's
        // current position. A newly created marker already sits at the target, so it moves zero
        // distance. The motion is linear and lasts 2 s.
        ObjectAnimator animator = ObjectAnimator
                .ofObject(marker, "position", new LatLngEvaluator(marker.getPosition(), finalPosition), marker.getPosition(), finalPosition);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * The map must be stored before configureMap runs, because configureMap returns early while
     * map is null.
     */
    private void onMapReady(CustomMapFragment mapFragment, GoogleMap googleMap) {
        if(googleMap == null)
            return;

        // Set the member variable to the provided map
        this.map = googleMap;

        // Add important configuration settings
        configureMap();

        mapFragment.setDragListener(() -> {
            EventBusHolder.getEventBus().post(new Ping());
        });

        // Posted only after the map is stored and configured, so listeners can call getMap() right
        // away.
        EventBusHolder.getEventBus().post(new Signal());
    }

    public SessionPresenter getSessionModel() {
        return sessionModel;
    }

    /**
     * Remove Markers from the map that have stopped sharing their location
     */
    public void removeStaleMarkers() {
        Iterator<Map.Entry<String, Marker>> markerIterator = markers.entrySet().iterator();
        while( markerIterator.hasNext() ) {
            Map.Entry<String, Marker> entry = markerIterator.next();
            String sessionToken = entry.getKey();
            Marker marker       = entry.getValue();
            final Participant participant = getSessionModel().getParticipant(sessionToken);
            // The current user's marker is always kept. A token the presenter no longer knows
            // counts as stopped sharing.
            if(!CurrentUser.getInstance().getSessionToken().equals(sessionToken) && (participant == null || !participant.getSharingLocation())) {
                marker.remove(); // Remove it from the map
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                markerIterator.remove(); // Remove it from the list
            }
        }
    }

    public synchronized GoogleMap getMap() {
        return map;
    }

    /**
     * Save the current camera position to the session data for later retrieval.
     */
    public void saveCameraPosition() {
        GoogleMap googleMap = getMap();
        if(googleMap == null) {
            return;
        }

        // Only the hybrid map type is recorded as satellite.
        getMapState().setSatellite(googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
        CameraPosition position = googleMap.getCameraPosition();
        getMapState().setTargetLatitude(position.target.latitude);
        getMapState().setTargetLongitude(position.target.longitude);
        getMapState().setZoomLevel(position.zoom);
        getMapState().setBearing(position.bearing);
        getMapState().setTilt(position.tilt);
    }

    /**
     * Restore a previously saved camera position from the session data.
     */
    public void restoreCameraPosition() {
        CameraPosition position = getMapState().toCameraPosition();
        // Nothing happens before the map is ready or when no position was saved.
        if(position != null && getMap() != null) {
            getMap().moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Request the map from the provided fragment and process the results
     * using the onMapReady method.
     */
    public void requestMap(final CustomMapFragment mapFragment) {
        if(mapFragment == null){
            return;
        }
        // The callback may run later; getMap() returns null until then.
        mapFragment.getMapAsync(map -> onMapReady(mapFragment, map));
    }

    /**
     * Update the current marker for the provided participant to the provided position.
     * If there is no marker present for the particpant, it will be added to the map.
     *
     * @param participant The participant containing the necessary data for
     *                    presenting and identifying it.
     */
    public void updateMarker(Participant participant) {
        // If location is null or the participant is not the current user and not visible, do nothing
        if(participant.getLatLng() == null || (!participant.equals(CurrentUser.getInstance()) && !participant.getSharingLocation())) return;

        // Get the marker for this participant
        final Marker marker = getOrCreateMarker(participant);

        // Apply relevant user-related data to the marker
        marker.setTitle(participant.getName());
        // Showing an info window again when it is already open refreshes it with the new title and
        // snippet.
        marker.setSnippet(participant.getDescription());
        if(marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
        animateMarker(marker, participant.getLatLng());
    }

    /**
     * Updates the map with the destination provided in destinationData
     */
    public void updateDestination(LocationHolder destinationData) {

        // If there is no data provided, remove the existing marker (if any)
        if(destinationData == null || !destinationData.hasLocation()) {
            // A null holder or one without a location removes the marker; this does nothing when
            // no marker exists.
            removeDestinationMarker();
            return;
        }

        // Retrieve the marker
        final Marker destinationMarker = this.destinationMarker;
        final LatLng position = destinationData.toLatLng();

        // If the marker is null, we need to add one
        if(destinationMarker == null) {
            addDestinationMarker(position);
            return;
        }

        // We found a marker for it, so now we move it
        moveDestinationMarker(position);
    }

    /**
     * Sets an accurate zoom level and position to the camera for the provided
     * position and speed values. Higher speeds will cause a lower zoom level.
     *
     * @param trackedLocation  The location to focus the camera on
     * @param animate          A Boolean determining whether or not to animate the
     *                         camera movement
     */
    private void moveCameraTo(TrackedLocation trackedLocation, Boolean animate) {
        // Multiplying by 3.6 converts m/s to km/h. Above 50 km/h the zoom is 14, above 10 km/h it
        // is 16, otherwise 17; e.g. 15 m/s = 54 km/h gives zoom 14.
        Integer zoomLevel = 17;
        if(trackedLocation.getSpeed().floatValue() * 3.6 > 50) {
            zoomLevel = 14;
        } else if(trackedLocation.getSpeed().floatValue() * 3.6 > 10) {
            zoomLevel = 16;
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(trackedLocation.getLatitude(), trackedLocation.getLongitude()), zoomLevel);
        // getMap() is not null-checked here, so the map must already be ready.
        if(animate) {
            getMap().animateCamera(update);
        } else {
            getMap().moveCamera(update);
        }
    }

    /**
     * Sets an optimal zoom level and position to the camera so that all markers
     * and the destination are visible. If there is only one marker and no destination,
     * the camera is moved to that marker's latest location.
     *
     * @param animate A Boolean determining whether or not to animate the
     *                camera movement
     */
    public void fitCamera(Boolean animate) {

        // If there is only one marker on the map, we don't need to do any maths
        if(markers.size() == 1 && destinationMarker == null) {
            // Bounds around a single point would zoom in as far as possible. The lone marker
            // therefore gets the speed-based zoom, using the participant's latest location rather
            // than the marker's animated position.
            String sessionToken = markers.keySet().iterator().next(); // Get the session token from the first key
            if(getSessionModel().getParticipant(sessionToken) == null) {
                return;
            }
            TrackedLocation trackedLocation = getSessionModel().getParticipant(sessionToken).getLatestLocation();
            if(trackedLocation == null) {
                return;
            }
            // Move the camera to the location of the only item on the map
            moveCameraTo(trackedLocation, animate);
            return;
        }

        // Without any marker there is nothing to fit
        if(markers.size() < 1) {
            // A destination without any participant marker is not fitted.
            return;
        }

        // Create a LatLngBounds object and include all marker locations and the destination
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(Marker marker : markers.values()) {
            builder.include(marker.getPosition());
        }

        if(destinationMarker != null) {
            builder.include(destinationMarker.getPosition());
        }

        int padding = getMapPadding(); // Set visual padding (transforms dp to px depending on density)
        // The bounds-with-padding update needs the map view to be laid out already.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        if(animate){
            getMap().animateCamera(cu);
        } else {
            getMap().moveCamera(cu);
        }
    }

    /**
     * Focus camera on the provided TrackedLocation object
     *
     * @param trackedLocation The location to focus the camera on
     */
    public void focusOn(TrackedLocation trackedLocation) {
        moveCameraTo(trackedLocation, true);
    }
}
