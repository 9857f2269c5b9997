/*
 * Lets the user choose where a picture was taken on an embedded map, and writes that point to the
 * picture's database row when the view is torn down. The row is keyed by the path string given to
 * newInstance. The map arrives later in onMapReady, which installs a tap handler and redraws any
 * coordinates already stored. A map tap, an autocomplete place lookup through GoogleMapsAPI, or
 * the device location (once the host activity has handled permissions) sets currentLocationMarker.
 * latestMarker tracks the one drawn marker so each new pick removes the old one, and onDestroyView
 * saves currentLocationMarker, falling back to latestMarker.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.GoogleMapsAPI;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.models.api.LocationModel;
import com.lorlezo.iSnap2.models.maps.Geometry;
import com.lorlezo.iSnap2.models.maps.Location;
import com.lorlezo.iSnap2.models.maps.PlaceDetails;
import com.lorlezo.iSnap2.models.maps.Prediction;
import com.lorlezo.iSnap2.models.maps.Result;
import com.lorlezo.iSnap2.utils.InterfaceMissingException;
import com.lorlezo.iSnap2.utils.LocationUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.ViewUtils;
import com.lorlezo.iSnap2.utils.adapters.GooglePlacesAutocompleteAdapter;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadMapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    private static final String LOG_TAG = "MapLocation";
    private static final String ARG_PICTURE = "UploadPicture";

    /**
     * Inflated layout, kept so initViewElements can find the search box and the location button
     * inside it.
     */
    private View viewRoot = null;
    private SupportMapFragment mSupportMapFragment;
    private GoogleMap googleMap;
    /**
     * Options for the last picked point; saveLocation reads its position, so whichever source set
     * it most recently is what gets stored.
     */
    private MarkerOptions currentLocationMarker;
    /**
     * The marker currently drawn, removed before another is added so the map shows at most one.
     */
    private Marker latestMarker;

    private Activity activity = null;
    private DatabaseHandler db = null;

    /**
     * Path string that selects the picture's row in DatabaseHandler; read from the arguments in
     * onCreateView, so it is null before then.
     */
    private String pictureLocation = null;

    /**
     * Host activity that requests location permissions; set in onAttach and cleared in onDetach.
     */
    private OnLocationPermissionsRequest onLocationPermissionsRequest = null;

    /**
     * The path goes into the arguments bundle rather than a field, so a fragment the system
     * recreates still knows its picture.
     */
    public static UploadMapFragment newInstance(String pictureLocation) {
        Logging.info("Step3", "New Fragment Instance");

        UploadMapFragment fragment = new UploadMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICTURE, pictureLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the done item never appears.
        setHasOptionsMenu(true);
        activity = getActivity();
        db = DatabaseHandler.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_upload_map, container, false);

        if (getArguments() != null) {
            pictureLocation = getArguments().getString(ARG_PICTURE);
        }

        initViewElements();

        return viewRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by the host or earlier screens so only the done item shows.
        menu.clear();
        inflater.inflate(R.menu.menu_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.done:
                if (getFragmentManager() != null) {
                    // Going back destroys this view, which runs onDestroyView and so saves the
                    // picked location.
                    getFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        // The only call that writes the location, so leaving by done or by back both store it; it
        // must come before super while the markers are still held.
        saveLocation();

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the interface throws at once, so checkLocationPermissions
        // can use the field while attached.
        if (context instanceof UploadMapFragment.OnLocationPermissionsRequest) {
            onLocationPermissionsRequest = (UploadMapFragment.OnLocationPermissionsRequest) context;
        } else {
            throw new InterfaceMissingException(context.toString() +
                    " must implement OnLocationPermissionsRequest");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onLocationPermissionsRequest = null;
    }

    private void initViewElements() {
        Button currentLocationButton = viewRoot.findViewById(R.id.upload_map_current_location_button);
        currentLocationButton.setOnClickListener(this);

        final AutoCompleteTextView autoCompleteTextView = viewRoot.findViewById(R.id.upload_map_search_location);
        // A chosen suggestion closes the keyboard and list; nothing else happens until the map is
        // ready, and then a non-null prediction removes the old marker before an asynchronous
        // lookup places the new one.
        autoCompleteTextView.setAdapter(new GooglePlacesAutocompleteAdapter(activity, prediction -> {
            ViewUtils.hideKeyboard(activity, autoCompleteTextView);
            autoCompleteTextView.dismissDropDown();
            if (googleMap == null) {
                return;
            }
            if (prediction != null) {
                if (latestMarker != null) {
                    latestMarker.remove();
                }
                showLocationMarker(prediction);
            }
        }));

        // The field outlives view recreation, so the map fragment is created and placed into
        // step3_map_layout only once; as a child of this fragment it follows each new view.
        // getMapAsync still runs on every new view.
        if (mSupportMapFragment == null) {
            mSupportMapFragment = SupportMapFragment.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().replace(R.id.step3_map_layout, mSupportMapFragment).commit();
            }
        }

        // Each call delivers the map to onMapReady, which installs the tap handler and redraws the
        // saved point for this view.
        if (mSupportMapFragment != null) {
            mSupportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Redraws stored coordinates, which are kept as strings; both must be non-blank, so latitude
     * "45.5" with a blank longitude skips the restore, and text that will not parse is logged and
     * leaves no marker.
     */
    private void checkLatestLocationSaved() {
        PictureToUploadModel pictureModel = db.selectPictureToUploadModel(pictureLocation);
        if (StringUtils.isNoneBlank(pictureModel.getLongitude(), pictureModel.getLatitude())) {
            try {
                double lat = Double.parseDouble(pictureModel.getLatitude());
                double lng = Double.parseDouble(pictureModel.getLongitude());
                currentLocationMarker = new MarkerOptions();
                currentLocationMarker.position(new LatLng(lat, lng));
                setCurrentLocationMarker();
                Logging.debug(LOG_TAG, String.format(Locale.getDefault(), "Retrieved saved location! Lat: %f, Long: %f", lat, lng));
            } catch (NumberFormatException e) {
                Logging.error(LOG_TAG, "Error formatting number for location coordinates", e);
            }
        }
    }

    /**
     * Fetches full details for the prediction's place id; only a successful HTTP response places a
     * marker, while error responses and network failures are just logged, leaving the old marker
     * removed and none added.
     */
    private void showLocationMarker(Prediction prediction) {
        String key = activity.getString(R.string.api_key_location_predictions);
        GoogleMapsAPI.getInstance()
                .requestPlaceDetails(key, prediction.getPlaceId())
                .enqueue(new Callback<PlaceDetails>() {
                    @Override
                    public void onResponse(@NonNull Call<PlaceDetails> call, @NonNull Response<PlaceDetails> response) {
                        if (response.isSuccessful()) {
                            handlePlacePredictionsSuccessResponse(response);
                        } else {
                            Logging.error(LOG_TAG, "Error getting location details.");
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<PlaceDetails> call, @NonNull Throwable t) {
                        Logging.error(LOG_TAG, "Error getting location details. Error: " + t.getMessage());
                    }
                });
    }

    /**
     * Walks body, result, geometry and location, returning quietly at the first null.
     */
    private void handlePlacePredictionsSuccessResponse(@NonNull Response<PlaceDetails> response) {
        PlaceDetails placeDetails = response.body();
        if (placeDetails == null) {
            return;
        }
        Result result = placeDetails.getResult();
        if (result == null) {
            return;
        }
        Geometry geometry = result.getGeometry();
        if (geometry == null) {
            return;
        }
        Location location = geometry.getLocation();
        if (location == null) {
            return;
        }

        Double lat = location.getLat();
        Double lng = location.getLng();

        // Setting currentLocationMarker as well as drawing the marker means saveLocation will
        // store this place.
        currentLocationMarker = new MarkerOptions().position(new LatLng(lat, lng));
        latestMarker = googleMap.addMarker(currentLocationMarker);

        // Zoom floor of 10: a current zoom of 4 becomes 10, while 15 is kept, so the camera only
        // zooms in.
        float zoom = googleMap.getCameraPosition().zoom;
        zoom = zoom > 10 ? zoom : 10;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latestMarker.getPosition(), zoom));
    }

    /**
     * With no permissions missing it goes straight to the device location; otherwise the host gets
     * this fragment and the missing permission list.
     */
    private void checkLocationPermissions() {
        List<String> permissionsNeeded = LocationUtils.getLocationPermissionsToRequest(activity);
        if (permissionsNeeded.isEmpty()) {
            requestCurrentLocation();
        } else {
            /* Request permissions */
            onLocationPermissionsRequest.checkLocationPermissions(this, permissionsNeeded);
        }
    }

    /**
     * Asks LocationUtils for a fix; a null location and the noLocation callback both show the same
     * toast and leave the current marker alone.
     */
    public void requestCurrentLocation() {
        LocationUtils.requestCurrentLocation(activity, new LocationUtils.OnLocationRetrievedListener() {
            @Override
            public void gotLocation(android.location.Location location) {
                if (location != null) {
                    currentLocationMarker = new MarkerOptions();
                    currentLocationMarker.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    Logging.debug(LOG_TAG, String.format(Locale.getDefault(), "New location! Lat: %f, Long: %f",
                            location.getLatitude(), location.getLongitude()));
                    setCurrentLocationMarker();
                } else {
                    Toast.makeText(activity, "Could not get current location.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void noLocation() {
                Toast.makeText(activity, "Could not get current location.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callers set currentLocationMarker first. A null map means onMapReady has not run, which is
     * reported to the user as a Play services problem.
     */
    private void setCurrentLocationMarker() {
        if (googleMap == null) {
            Toast.makeText(activity, "Please update your google play services to be able use the map.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (latestMarker != null) {
            latestMarker.remove();
        }
        latestMarker = googleMap.addMarker(currentLocationMarker);

        float zoom = googleMap.getCameraPosition().zoom;
        zoom = zoom > 10 ? zoom : 10;
        // Same zoom floor of 10 as the place lookup, centred on the new point.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocationMarker.getPosition(), zoom));
    }

    /**
     * With neither marker set, nothing is written and any coordinates already stored stay as they
     * were.
     */
    private void saveLocation() {
        if (currentLocationMarker != null) {
            saveLocationToPictureModel(currentLocationMarker.getPosition());
        } else if (latestMarker != null) {
            saveLocationToPictureModel(latestMarker.getPosition());
        }
    }

    /**
     * Reloads the row, writes the coordinates as decimal strings and updates it; LatLng(45.5,
     * -73.6) is stored as "45.5" and "-73.6".
     */
    private void saveLocationToPictureModel(LatLng position) {
        PictureToUploadModel pictureModel = db.selectPictureToUploadModel(pictureLocation);
        LocationModel locationModel = new LocationModel();
        locationModel.setLatitude(String.valueOf(position.latitude));
        locationModel.setLongitude(String.valueOf(position.longitude));
        pictureModel.setLocation(locationModel.getLatitude(), locationModel.getLongitude());
        db.updatePictureToUploadModel(pictureModel);
        Logging.debug(LOG_TAG, "Saved new location on picture model: " + locationModel.toString());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.upload_map_current_location_button) {
            // The button does nothing until the map is ready, since every result path ends in
            // drawing a marker.
            if (googleMap == null) {
                return;
            }

            checkLocationPermissions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // request code of the places prediction
        if (requestCode == 5678) {
            Logging.info(LOG_TAG, "Got back a response on fragment for places prediction");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        // A tap always removes the current marker but adds one only at zoom 10 or closer; at lower
        // zoom currentLocationMarker keeps its previous value.
        googleMap.setOnMapClickListener(latLng -> {
            if (latestMarker != null) {
                latestMarker.remove();
            }

            float zoom = googleMap.getCameraPosition().zoom;
            if (zoom >= 10) {
                currentLocationMarker = new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude));
                latestMarker = googleMap.addMarker(currentLocationMarker);
            }
        });
        // Assigned before checkLatestLocationSaved, which draws through setCurrentLocationMarker
        // and needs the map set.
        this.googleMap = googleMap;

        checkLatestLocationSaved();
        ViewUtils.setupKeyboardControl(mSupportMapFragment.getView());
    }

    /**
     * Implemented by the host activity, which requests the listed permissions for the given
     * fragment.
     */
    public interface OnLocationPermissionsRequest {
        void checkLocationPermissions(Fragment fragment, List<String> permissions);
    }
}
