/*
 * Parses a category listing from a JSON response into an array of categories, each with its
 * subcategories, and reports success from the top-level code string. parse fills code and
 * mCategories, and isSuccess reads code, so isSuccess must run after parse.
 */
package merchant.account;

import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 类别的结果
 */
public class CategoryResponse implements Serializable, JsonParser.ParsableResponse {

    private static final long serialVersionUID = 4456982134645290806L;

    public String code;

    public Category[] mCategories;

    /**
     * Category and SubCategory are non-static inner classes, so each instance is created through
     * the enclosing response and holds a reference to it.
     */
    public class Category implements Serializable {
        public int id;
        public String name;
        public SubCategory[] subCategories;
    }

    public class SubCategory implements Serializable {
        public int id;
        public String name;
    }

    @Override
    public void parse(String content) throws AppException, AppCheckedException {
        JSONTokener jsonParser = new JSONTokener(content);
        try {
            // The cast assumes the top-level JSON value is an object; any other value throws
            // ClassCastException, which the JSONException handler does not catch.
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            code = jsonObject.getString("code");
            JSONArray jsonArray = jsonObject.getJSONArray("categories");
            int length = jsonArray.length();
            mCategories = new Category[length];
            for (int i = 0; i < length; i++) {
                JSONObject result = jsonArray.getJSONObject(i);
                Category category = new Category();
                // Both category and subcategory ids are read from each item's "code" key.
                category.id = result.getInt("code");
                category.name = result.getString("name");
                JSONArray subCategoriesJsonArray = result.getJSONArray("subcategories");
                category.subCategories = new SubCategory[subCategoriesJsonArray.length()];
                for(int j = 0;j<subCategoriesJsonArray.length();j++){
                    JSONObject subCategoryResult =  subCategoriesJsonArray.getJSONObject(j);
                    SubCategory subCategory = new SubCategory();
                    subCategory.id = subCategoryResult.getInt("code");
                    subCategory.name = subCategoryResult.getString("name");
                    category.subCategories[j] = subCategory;
                }
                mCategories[i] = category;
            }
        } catch (JSONException e) {
            // A parse error is only printed. Fields set before it stay, so code may already read
            // "success" while mCategories is null or has null slots from the failing index on.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess() {
        if (code != null && code.equalsIgnoreCase("success")) {
            return true;
        }
        return false;
    }

    /**
     * No message is parsed, so the text is always empty.
     */
    @Override
    public String getErrorMsg() {
        return "";
    }
}
