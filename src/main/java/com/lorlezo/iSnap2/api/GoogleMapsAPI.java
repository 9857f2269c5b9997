package com.lorlezo.iSnap2.api;

import android.content.Context;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.models.maps.PlaceAutocomplete;
import com.lorlezo.iSnap2.models.maps.PlaceDetails;
import com.lorlezo.iSnap2.utils.Logging;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Singleton for the Places web service calls (place search and place details). The base URL is
 * the places_base_url setting; the key is passed by the caller.
 * {@link #init(Context)} must run once (ISnapApplication.onCreate) before {@link #getInstance()}.
 */
public class GoogleMapsAPI {

    private static final String LOG_TAG = "GoogleMapsAPI";
    private static GoogleMapsAPI googleMapsAPI;

    private final PlacesInterface placesInterface;

    private interface PlacesInterface {

        @GET("/maps/api/place/details/json")
        Call<PlaceDetails> getPlaceDetails(
                @Query("placeid") String placeId,
                @Query("key") String key
        );

        @GET("/maps/api/place/autocomplete/json")
        Call<PlaceAutocomplete> getAutocompletePlaces(
                @Query("input") String input,
                @Query("key") String key
        );
    }

    private GoogleMapsAPI(Context context) {
        String baseUrl = context.getString(R.string.places_base_url);
        placesInterface = ApiUtils.createRetrofit(baseUrl).create(PlacesInterface.class);
        Logging.info(LOG_TAG, "Places client ready for " + baseUrl);
    }

    /**
     * Builds the instance from the places_base_url setting. Calling it again replaces the
     * instance.
     *
     * @param context any context; only its resources are read
     */
    public static synchronized void init(Context context) {
        googleMapsAPI = new GoogleMapsAPI(context);
    }

    /**
     * @return the instance built by {@link #init(Context)}
     * @throws IllegalStateException when init was not called
     */
    public static synchronized GoogleMapsAPI getInstance() {
        if (googleMapsAPI == null) {
            throw new IllegalStateException("GoogleMapsAPI.init(Context) must be called first.");
        }
        return googleMapsAPI;
    }

    /**
     * The location of a place found by {@link #requestAutocompletePlaces(String, String)}.
     */
    public Call<PlaceDetails> requestPlaceDetails(String apiKey, String placeId) {
        return placesInterface.getPlaceDetails(placeId, apiKey);
    }

    /**
     * Places whose description matches the typed text.
     */
    public Call<PlaceAutocomplete> requestAutocompletePlaces(String apiKey, String input) {
        return placesInterface.getAutocompletePlaces(input, apiKey);
    }
}
