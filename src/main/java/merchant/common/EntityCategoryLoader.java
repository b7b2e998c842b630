/*
 * Builds the business category tree for the account's country from a JSON file, preferring a copy
 * in the app's files directory over the bundled asset of the same name. The JSON is an array of
 * objects, each with code, name and a subcategories array of code/name objects. Each object
 * becomes a Category that holds a Category[] of its children. Any read or parse error discards the
 * whole result.
 */
package merchant.common;

import android.content.res.AssetManager;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import merchant.catalog2.Category;
import merchant.session.AppState;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityCategoryLoader {

    /**
     * 读取公司类型数据
     *
     * @param code 代码
     * @param isParent
     *            true表示只返回与code相同的类别，false表示返回全部类别
     * @return 类别列表，读取或解析失败时返回null
     */
    public static ArrayList<Category> loadEntityCategories(int code, boolean isParent) {
        ArrayList<Category> categories = null;
        InputStream inputStream = null;
        String assetFileName;
        // The country comes from the current account; a null country makes toLowerCase throw
        // before the try, so that case is not caught here.
        String country = AppState.getInstance().getAccountInfo().getCountry();
        assetFileName = "entity_category_" + country.toLowerCase() + ".json";
        try {
            // 优先读取文件目录中的同名文件，否则读取assets中的文件
            File file = new File(WNBaseApplication.getInstance().getFilesDir(), assetFileName);
            if (file != null && file.isFile()) {
                inputStream = new FileInputStream(file);
            } else {
                AssetManager assets = WNBaseApplication.getInstance().getAssets();
                inputStream = assets.open(assetFileName);
            }
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            String categoryJson = new String(buffer, "UTF-8");
            JSONArray jsonCategories = new JSONArray(categoryJson);
            Category category;
            Category subCategory;
            categories = new ArrayList<Category>();
            for (int i = 0; i < jsonCategories.length(); i++) {
                JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                category = new Category();
                // With isParent false every top-level category is kept; with it true only matching
                // codes are kept, so a code that matches nothing gives an empty list, not null.
                if (!isParent || jsonCategory.getInt("code") == code) {
                    category.setCode(jsonCategory.getInt("code"));
                    category.setName(jsonCategory.getString("name"));
                    JSONArray jsonSubCategories =
                            jsonCategory.getJSONArray("subcategories");
                    Category[] subCategories =
                            new Category[jsonSubCategories.length()];
                    // Walks backwards but stores each child at index j, so children keep their
                    // JSON order.
                    for (int j = subCategories.length - 1; j > -1; j--) {
                        JSONObject jsonSubCategory =
                                jsonSubCategories.getJSONObject(j);
                        subCategory = new Category();
                        subCategory.setCode(jsonSubCategory.getInt("code"));
                        subCategory.setName(jsonSubCategory.getString("name"));
                        subCategories[j] = subCategory;
                    }
                    category.setSubcategories(subCategories);
                    categories.add(category);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            categories = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return categories;
    }

}
