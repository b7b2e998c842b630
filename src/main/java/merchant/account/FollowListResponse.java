/*
 * Turns a JSON follow-list reply into two parallel lists: one AccountFollow per follow record and
 * one EntityDetail for the entity embedded in that record. parse reads the top-level code first;
 * only a code equal to "success", compared case-insensitively, leads into the record loop, while
 * any other code just captures error_message. isSuccess and getErrorMsg then report from the same
 * fields parse wrote, so they only mean something after parse has run.
 */
package merchant.account;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.json.JsonParser;
import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FollowListResponse implements Serializable, JsonParser.ParsableResponse{
    public String code;

    public String error_message;
    /**
     * Index i here and index i in entityInfos describe the same record, since both are appended
     * together; both stay null when the reply has no follow_records array.
     */
    public ArrayList<AccountFollow> followEntities;
    public ArrayList<EntityDetail> entityInfos;

    @Override
    public void parse(String data) throws AppException, AppCheckedException {

        JSONTokener tokener = new JSONTokener(data);

        try{
            JSONObject object = (JSONObject) tokener.nextValue();
            code = object.getString("code");

            if (code != null){

                // Case-insensitive, so "SUCCESS" or "Success" also lead into the record branch; a
                // failure reply without error_message throws here and leaves error_message null.
                if(!code.equalsIgnoreCase("success")){
                     error_message = object.getString("error_message");
                }
                else{
                    // optJSONArray returns null rather than throwing when the key is absent, so a
                    // successful reply without records leaves both lists null instead of empty.
                    JSONArray followRecords = object.optJSONArray("follow_records");
                    if(followRecords != null){

                        followEntities = new ArrayList<>();
                        entityInfos = new ArrayList<>();

                        int count = followRecords.length();
                        int counter = 0;
                        while (counter < count) {
                            // Every key read below with getInt, getString or getJSONObject is
                            // required: a missing key throws JSONException, which ends the whole
                            // loop and keeps only the records already added.
                            JSONObject entry = followRecords.getJSONObject(counter);

                            AccountFollow followRecord = new AccountFollow();
                            followRecord.accountId = entry.getInt("account_id");
                            followRecord.entityId = entry.getInt("entity_id");
                            followRecord.versionNo = entry.getInt("version_no");
                            followRecord.createTimestamp = entry.getInt("create_date");
                            followRecord.followStatus = entry.getInt("follow_status");

                            JSONObject entityInfo = entry.getJSONObject("entity");
                            EntityDetail entity;

                            if(entityInfo != null) {
                                entity = new EntityDetail();
                                entity.mEntityId = entityInfo.getInt("entity_id");
                                entity.mAccountId = entityInfo.getInt("account_id");
                                entity.mEntityName = entityInfo.getString("entity_name");
                                entity.mEntityPhoneNumber = entityInfo.getString("entity_phone_no");
                                entity.mEntityWebsite = entityInfo.getString("entity_web");
                                entity.mEntityDescription = entityInfo.getString("entity_desc");
                                entity.mCityCode = entityInfo.getString("entity_city");
                                entity.mEntityVersion = entityInfo.getString("entity_baseinfo_version_no");
                                entity.mEntityAddress = entityInfo.getString("entity_address");

                                if (entityInfo.has("entity_location")) {
                                    JSONObject location = entityInfo.getJSONObject("entity_location");
                                    // optDouble falls back to 0.0 when lat or lng is absent, and
                                    // both coordinates are left untouched when entity_location
                                    // itself is missing.
                                    entity.mlatitude = location.optDouble("lat", 0.0);
                                    entity.mLongitude = location.optDouble("lng", 0.0);
                                }

                                if (entityInfo.has("entity_images")) {
                                    JSONArray entityImages = entityInfo.getJSONArray("entity_images");
                                    // The three image arrays share one length and index. A missing
                                    // thumbnail or description leaves that slot null; a missing
                                    // normal image leaves an empty path.
                                    entity.mThumbnails = new String[entityImages.length()];
                                    entity.mImageDescriptions = new String[entityImages.length()];
                                    entity.mImagePaths = new String[entityImages.length()];

                                    for (int i = 0; i < entityImages.length(); i++) {
                                        JSONObject image = entityImages.getJSONObject(i);
                                        if (image.has("img_thumb")) {
                                            entity.mThumbnails[i] = image.getString("img_thumb");
                                        }

                                        if (image.has("img_desc")) {
                                            entity.mImageDescriptions[i] = image.getString("img_desc");
                                        }

                                        if (image.has("img_normal")) {
                                            entity.mImagePaths[i] = image.getString("img_normal");
                                        } else {
                                            entity.mImagePaths[i] = "";
                                        }
                                    }
                                }

                                // Adding both in the same step keeps the two lists the same length
                                // and aligned by index; for example, after three records each list
                                // holds three entries.
                                followEntities.add(followRecord);
                                entityInfos.add(entity);
                            }

                            counter++;
                        }
                    }
                }
            }
        }
        catch (JSONException e){
            // Parse errors are only printed: code keeps whatever was read, so a reply that said
            // success but broke midway still reports isSuccess true with partly filled lists.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess(){
        // Returns false before parse runs, or when reading the code key failed and left it null.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
