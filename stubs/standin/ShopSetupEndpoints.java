/*
 * The stand-in service's endpoints for the shop set-up wizard and shop info: the shop category
 * tree (apiv1/entity/category, read by the app's CategoryResponse) and the change of a shop's
 * category (apiv1/entity/categoryupdate).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSetupEndpoints {

    /**
     * The category tree: groups whose code is a multiple of 100, in order (100, 200, ...), each
     * with its subcategories; the app's bundled entity_category_cn.json holds the same tree.
     */
    public static final String[][] TREE = {
            {"100", "购物", "101", "超市便利", "102", "生鲜水果", "103", "服装鞋包"},
            {"200", "生活服务", "201", "家政保洁", "202", "维修安装", "203", "洗衣洗车"},
            {"300", "餐饮美食", "301", "快餐小吃", "302", "饮品甜点"},
    };

    static void register(final ServiceStandIn s) {
        final Store store = s.store;

        s.handle("apiv1/entity/category", call -> ServiceStandIn.success().put("categories", tree()).toString());

        // Changes the category of a shop that the signed-in account owns.
        s.handle("apiv1/entity/categoryupdate", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            int id = parse(call.param("entity_id"));
            JSONObject entity = store.entities.get(id);
            if (entity == null || !account.entityIds.contains(id)) {
                return ServiceStandIn.fail("店铺不存在");
            }
            int category = parse(call.param("category_id"));
            if (!isSubcategory(category)) {
                return ServiceStandIn.fail("分类不存在");
            }
            entity.put("entity_category", String.valueOf(category));
            return ServiceStandIn.success().toString();
        });
    }

    /** The tree in the keys CategoryResponse reads: code, name, subcategories. */
    public static JSONArray tree() throws Exception {
        JSONArray groups = new JSONArray();
        for (String[] group : TREE) {
            JSONArray subs = new JSONArray();
            for (int i = 2; i < group.length; i += 2) {
                subs.put(new JSONObject().put("code", Integer.parseInt(group[i])).put("name", group[i + 1]));
            }
            groups.put(new JSONObject().put("code", Integer.parseInt(group[0])).put("name", group[1])
                    .put("subcategories", subs));
        }
        return groups;
    }

    static boolean isSubcategory(int code) {
        for (String[] group : TREE) {
            for (int i = 2; i < group.length; i += 2) {
                if (Integer.parseInt(group[i]) == code) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
