/*
 * Caches entity details in the wn_entity table keyed by wn_ent_id, with no account filter.
 * getEntity copies column values into an EntityDetail. It then parses the wn_ent_ext JSON text for
 * an entity_images array and fills three index-aligned string arrays. saveEntity updates by entity
 * id, or inserts when no row matches. Both use the one writable database taken when the single
 * instance is created.
 */
package merchant.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import merchant.account.EntityDetail;
import merchant.common.WNDatabaseHelper;

public class EntityStore {
    private SQLiteDatabase database;

    public static final String[][] columns = 
        {  { "_id", "INTEGER PRIMARY KEY" },
           { "wn_ent_id", "INTEGER"},
           { "wn_ent_type", "INTEGER" },
           { "wn_ent_name", "TEXT" },
           { "wn_ent_city", "TEXT" },
           { "wn_ent_address", "TEXT" },
           { "wn_ent_longitude", "DOUBLE" },
           { "wn_ent_latitude", "DOUBLE" },
           { "wn_ent_phone_no", "TEXT" },
           { "wn_ent_web", "TEXT" },
           { "wn_ent_acct_id", "INTEGER" },
           { "wn_ent_status", "INTEGER" },
           { "wn_ent_version_no", "TEXT" },
           { "wn_ent_category", "INTEGER" },
           { "wn_ent_ext", "TEXT"}
        };
    
    private EntityStore() {
    	database = WNDatabaseHelper.getInstance().getWritableDatabase();
    }
    
    private static EntityStore instance = null;

    /**
     * Creates the shared instance on first call; the constructor is private, so this is the only
     * way to obtain one.
     */
    public static EntityStore getInstance() {
        if (instance == null) {
            instance = new EntityStore();
        }
        return instance;
    }
    
    public merchant.account.EntityDetail getEntity(int entity_id){
    	String sql = "SELECT * FROM 'wn_entity' WHERE wn_ent_id = " + entity_id;
    	Cursor c = database.rawQuery(sql,null);
    	
    	EntityDetail item = null;
    	// Returns null when no row has this id; only the first matching row is read.
    	if (c.moveToFirst()) {
            item = new EntityDetail();
            item.mEntityId = c.getInt(c.getColumnIndex("wn_ent_id"));
            item.mEntityType = c.getInt(c.getColumnIndex("wn_ent_type"));
            item.mEntityName = c.getString(c.getColumnIndex("wn_ent_name"));
            item.mCityCode = c.getString(c.getColumnIndex("wn_ent_city"));
            item.mEntityAddress = c.getString(c.getColumnIndex("wn_ent_address"));
            item.mLongitude = c.getDouble(c.getColumnIndex("wn_ent_longitude"));
            item.mlatitude = c.getDouble(c.getColumnIndex("wn_ent_latitude"));
            item.mEntityPhoneNumber = c.getString(c.getColumnIndex("wn_ent_phone_no"));
            item.mEntityVersion = c.getString(c.getColumnIndex("wn_ent_version_no"));
            item.mEntityCategory = c.getInt(c.getColumnIndex("wn_ent_category"));
            item.mAccountId = c.getInt(c.getColumnIndex("wn_ent_acct_id"));
            String ext_data = c.getString(c.getColumnIndex("wn_ent_ext"));
            
            // nextValue must yield a JSON object here; without an entity_images key the three
            // image arrays are not assigned on the returned item.
            JSONTokener tokener = new JSONTokener(ext_data);
    		JSONObject resObj;
    		// A JSONException from any step below is caught and ignored, so the item is still
    		// returned with its column fields and whatever image entries were filled before the
    		// failure.
    		try {
    			resObj = (JSONObject)tokener.nextValue();

    			if(resObj.has("entity_images")){
    				JSONArray entity_attachments_array = resObj.getJSONArray("entity_images");
    				
    				// The three arrays share the length of entity_images, and index i in each
    				// describes the same image. A missing thumbnail or description key leaves null at
    				// that index; a missing normal image path leaves an empty string.
    				item.mThumbnails = new String[entity_attachments_array.length()];
    				item.mImageDescriptions = new String[entity_attachments_array.length()];
    				item.mImagePaths = new String[entity_attachments_array.length()];
    				
    				// Example: entity_images holding two objects where the first lacks img_normal
    				// gives mImagePaths of "" and then the second object's path, while an absent
    				// img_thumb keeps null in mThumbnails.
    				for(int i=0;i<entity_attachments_array.length() ;i++){
    					JSONObject ele_i = entity_attachments_array.getJSONObject(i);
    					
    					if(ele_i.has("img_thumb"))
    						item.mThumbnails[i] = ele_i.getString("img_thumb");
    					if(ele_i.has("img_desc"))
    						item.mImageDescriptions[i] = ele_i.getString("img_desc");
    					if(ele_i.has("img_normal"))
    						item.mImagePaths[i] = ele_i.getString("img_normal");
    					else
    						item.mImagePaths[i] = "";
    				}
    			} 
    		} catch (JSONException e) {
    		}
            
        }
    	
    	c.close();
        return item;
    }
    
    public void saveEntity(merchant.account.EntityDetail item){
    	 ContentValues values = item.toContentValues();
    	 
    	 // The values replace those in an existing row with this wn_ent_id, and when the update
    	 // matches nothing they are inserted as a new row.
    	 int affected_rows = database.update("wn_entity", values, "wn_ent_id = ?", new String[]{item.mEntityId +""});
    	 if(affected_rows == 0){
    		 database.insert("wn_entity", null, values);
    	 }
    }
    
}
