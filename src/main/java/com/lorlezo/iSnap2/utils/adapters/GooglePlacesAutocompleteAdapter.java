/*
 * Feeds place suggestions to an autocomplete text field. The Filter's performFiltering runs on a
 * worker thread and calls getPlaces, which makes a blocking Retrofit request, stores the returned
 * predictions in foundPredictions and returns their descriptions; both lists travel together in a
 * Pair to publishResults, which installs them on the main thread. getView reads both lists at the
 * same position, so they have to stay index-aligned, and a tap on a row hands that row's
 * Prediction to OnItemSelected.
 */
package com.lorlezo.iSnap2.utils.adapters;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.GoogleMapsAPI;
import com.lorlezo.iSnap2.models.maps.PlaceAutocomplete;
import com.lorlezo.iSnap2.models.maps.Prediction;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GooglePlacesAutocompleteAdapter extends BaseAdapter implements Filterable {

    private static final String LOG_TAG = "GooglePlaces";
    /**
     * Descriptions shown in the rows, each matching the entry of predictions at the same index.
     */
    private List<String> resultList;
    private OnItemSelected onItemSelected;
    private Activity activity;

    private List<Prediction> predictions;
    /**
     * The predictions of the latest search, kept by the filter's worker thread alone until
     * publishResults hands them to the main thread.
     */
    private List<Prediction> foundPredictions;

    public GooglePlacesAutocompleteAdapter(Activity activity, OnItemSelected onItemSelected) {
        this.activity = activity;
        this.onItemSelected = onItemSelected;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.autocomplete_item, parent, false);
        }

        TextView text = convertView.findViewById(R.id.autocomplete_item_text);
        Prediction prediction = predictions.get(position);

        if(prediction != null) {
            text.setText(getItem(position));
            // The listener is set on every bind, so a recycled row reports the prediction it shows
            // now.
            text.setOnClickListener(clickedView -> onItemSelected.selectItem(prediction));
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields results with no values and a count of 0, so
                // publishResults keeps the current lists and invalidates the data set.
                if (constraint != null) {
                    List<String> places = getPlaces(constraint.toString());

                    filterResults.values = Pair.create(places, foundPredictions);
                    filterResults.count = places.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The lists the adapter shows change only here, on the main thread, together with
                // the notification.
                if (results != null && results.values != null) {
                    Pair<List<String>, List<Prediction>> places = (Pair<List<String>, List<Prediction>>) results.values;
                    resultList = places.first;
                    predictions = places.second;
                }
                // A count of zero, which includes no network or a failed request, calls
                // notifyDataSetInvalidated instead of notifyDataSetChanged.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Returns descriptions in the order the API lists the predictions; no network, a
     * non-successful response, a missing body or an IOException each yield an empty list.
     */
    private ArrayList<String> getPlaces(String inputPlace) {

        GoogleMapsAPI api = GoogleMapsAPI.getInstance();

        // Offline, no request is made and a no-connection dialog is shown instead.
        if (!NetworkUtils.isConnectingToInternet(activity)) {
            NetworkUtils.showNoInternetConnectionDialog(activity);
            return new ArrayList<>();
        }

        try {
            // execute() blocks the calling thread, here the filter's worker thread; the API key
            // comes from a string resource.
            Call<PlaceAutocomplete> call = api.requestAutocompletePlaces(activity.getString(R.string.api_key_location_predictions), inputPlace);
            Response<PlaceAutocomplete> response = call.execute();
            if (response.isSuccessful()) {
                PlaceAutocomplete doc = response.body();

                // A successful response with no body gives an empty list, as does a non-successful
                // HTTP status below.
                if (doc != null) {
                    foundPredictions = doc.getPredictions();

                    ArrayList<String> resultList = new ArrayList<>();

                    for (Prediction place : foundPredictions) {
                        resultList.add(place.getDescription());
                    }

                    return resultList;
                }

                return new ArrayList<>();
            }

            return new ArrayList<>();
        } catch (IOException e) {
            // A failure reported as IOException is logged and turned into an empty list.
            Logging.error(LOG_TAG, "Failed to get google places.", e);
            return new ArrayList<>();
        }
    }

    public interface OnItemSelected {
        void selectItem(Prediction prediction);
    }

}
