/*
 * Loads a country's city list from a bundled JSON asset, named by the lower-cased ISO code, parses
 * it into City objects and builds a parallel array of their names. loadCityNames drives the path:
 * readCityAsset returns the raw text and parseCities turns it into a list. Both results are kept
 * in static fields, and each call overwrites them.
 */
package merchant.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import merchant.account.City;
import merchant.json.JsonParser;
import merchant.session.CityListResponse;

public class CityLoader {

    private static ArrayList<City> cities;
    private static String[] cityNames;

    public static String readCityAsset(Context context, String countryIsoCode) {
        InputStream input = null;
    	// Stays empty when the asset is missing or unreadable, so callers get "" rather than null.
    	String city = "";
    	// Because the code is lower-cased, "US" and "us" both open wn_city_us.json; a null code
    	// throws here, before the try.
    	String code = countryIsoCode.toLowerCase();
        try {
        	String fileName = "wn_city_" + code + ".json";
        	input = context.getAssets().open(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len;
            while ((len = input.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }   
            city = new String(baos.toByteArray(), "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return city;
    }
    
    public static String[] loadCityNames(Context context, String countryCode) {
        String citiesJson = readCityAsset(context, countryCode);
        cities = parseCities(citiesJson);
        // Reset first so that a country with no parsed cities yields null instead of the previous
        // country's names.
        cityNames = null;
        if (cities != null && cities.size() > 0) {
        	cityNames = new String[cities.size()];
        	for (int i = 0; i < cities.size(); i++) {
        		cityNames[i] = cities.get(i).getName();
        	}
        }
        return cityNames;
    }
    
    public static ArrayList<City> parseCities(String citiesJson) {
    	ArrayList<City> cities = new ArrayList<City>();
    	if (!TextUtils.isEmpty(citiesJson)) {
    		CityListResponse entity = new CityListResponse();
        	// Any parse error is swallowed and leaves the list empty, so this method never returns
        	// null.
        	try {
    			JsonParser.parse(citiesJson, entity);
    			if (entity != null && entity.getCities() != null && entity.getCities().length > 0) {
    				Collections.addAll(cities, entity.getCities());
    			}
    		} catch (Exception e) {
    		}	
    	}
    	return cities;
    }
}
