/*
 * Supplies city-name suggestions for an autocomplete field from the Google Places Autocomplete web
 * service. performFiltering runs off the UI thread, calls fetchPredictions to request and parse
 * JSON for the typed text, and returns the names. publishResults then swaps them into predictions,
 * which getCount and getItem read. The country restriction is a static value shared by all
 * instances and is set through setCountryCode before filtering.
 */
package com.wn.wnbase.adapters;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAutoCompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Replaced as a whole by publishResults. It is null until the first result arrives, and
     * getCount treats null as empty.
     */
    private ArrayList<String> predictions;
    
    private static String countryCode;

    protected PlaceAutoCompleteAdapter() {
        super(null, 0);
    }

    public static void setCountryCode(String code)
    {
    	countryCode = code;
    }
    
    @Override
    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    public String getPrediction(int position)
    {
    	return predictions.get(position);
    }
    
    @Override
    public Object getItem(int pos) {
        return getPrediction(pos);
    }
    
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint or a failed fetch leaves values null and count 0.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<String> fetched = fetchPredictions(constraint.toString());

                    // Assign the data to the FilterResults
                    if (fetched != null) {
                        filterResults.values = fetched;
                        filterResults.count = fetched.size();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shared list is swapped here, on the UI thread.
                if (constraint != null) {
                    predictions = (ArrayList<String>) results.values;
                }
                // Any non-empty result redraws the list. An empty or failed result instead tells
                // observers the data is no longer valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else 
                {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Returns null on a URL or network error. On a JSON error it returns whatever was parsed
     * before the failure, which may be null.
     */
    private ArrayList<String> fetchPredictions(String input)
    {
    	HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The query limits results to cities in countryCode and sends the typed text
            // URL-encoded as UTF-8.
            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json");
            sb.append("?key=YOUR_PLACES_API_KEY");
            sb.append("&components=country:" + countryCode);
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
            sb.append("&types=(cities)");
            
            // Locale.toString gives values such as zh_CN. Only Chinese locales add a language
            // parameter, so other locales get the service's default language.
            String language = Locale.getDefault().toString();
            if(language.startsWith("zh"))
            	sb.append("&language=" + language);

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the whole response 1024 chars at a time, decoded with the platform default
            // charset.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e("PlaceAutoCompleteAdapter", "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e("PlaceAutoCompleteAdapter", "Error connecting to Places API", e);
            return null;
        } finally {
            // The connection is closed on every path, including the early returns in the catch
            // blocks.
            if (conn != null) {
                conn.disconnect();
            }
        }

        ArrayList<String> placesArr = null;
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predictionsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the first term of each prediction
            placesArr = new ArrayList<String>(predictionsJsonArray.length());
            for (int i = 0; i < predictionsJsonArray.length(); i++) {
            	JSONObject prediction = predictionsJsonArray.getJSONObject(i);
            	// Only the first term of each prediction is kept. For example, terms Paris and
            	// France give Paris.
            	placesArr.add(prediction.getJSONArray("terms").getJSONObject(0).getString("value"));
            }

            return placesArr;

        } catch (JSONException e) {
            Log.e("PlaceAutoCompleteAdapter", "Cannot process JSON results", e);
            return placesArr;
        }
    }
}
