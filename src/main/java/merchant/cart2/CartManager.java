/*
 * Holds process-wide, in-memory cart state on a lazily created singleton: quantity edits keyed by
 * cart id, ids marked as removed, and per-entity lists of checked cart ids. The editing methods
 * change these collections and then call the one registered CartListener, so setListener must run
 * before any of them. The query methods combine CartSummary lists passed in by the caller with
 * that state to report selection status, quantity sums and money totals split by the is-delivery
 * flag "1" or "0". Totals are returned as two-decimal strings, and setCartCount stores a count and
 * sends a local broadcast.
 */
package merchant.cart2;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;

import com.wn.wnbase.application.WNBaseApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import merchant.cart.CartProduct;
import merchant.cart.CartSummary;

public class CartManager {
    /**
     * Created on the first getInstance call and kept for the life of the process, so all callers
     * share one set of collections.
     */
    private static CartManager instance;
    /**
     * Only one listener is kept; each setListener call replaces the previous one, and callbacks
     * run synchronously on the caller's thread.
     */
    private CartListener listener;
    /**
     * 返回客户购物车商品数量
     */
    private int cartCount = 0;
    /**
     * 返回修改后的购物车商品数量
     */
    private Map<String, Map<String, String>> cartAmounts = new ArrayMap<>();
    /**
     * 返回被删除的购物车商品ID列表
     */
    private List<String> selectedCartIds = new ArrayList<>();
    /**
     * 返回勾选的购物车商品
     */
    private Map<String, List<String>> selectedProducts = new ArrayMap<>();

    private CartManager() {
    }

    public static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    public void setListener(CartListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this manager's state
     * directly.
     */
    public List<String> getSelectedCartIds() {
        return selectedCartIds;
    }

    public Map<String, Map<String, String>> getCartAmounts() {
        return cartAmounts;
    }

    public Map<String, List<String>> getSelectedProducts() {
        return selectedProducts;
    }

    /**
     * 清空购物车已删除或修改商品数量
     */
    public void clearCarts() {
        // Only the edits and the removal marks are cleared; checked products stay until
        // clearSelectedProducts is called.
        cartAmounts.clear();
        selectedCartIds.clear();
    }

    /**
     * 清空勾选的购物车
     */
    public void clearSelectedProducts() {
        selectedProducts.clear();
    }

    public String getCartAmount(String cartId) {
        // Returns null when the cart id has no pending edit; callers then fall back to the
        // product's own amount.
        return cartAmounts.containsKey(cartId) ? cartAmounts.get(cartId).get("cart_product_amount") : null;
    }


    /**
     * 设置购物车商品数量
     *
     * @param cartId 购物车商品ID
     * @param amount 商品数量
     */
    public void setCartAmount(String cartId, String amount) {
        // The first edit for an id creates an inner map holding both cart_id and
        // cart_product_amount, and later edits only overwrite the amount. Both callbacks fire on
        // every call, so the listener must not be null.
        if (cartAmounts.containsKey(cartId)) {
            cartAmounts.get(cartId).put("cart_product_amount", amount);
        } else {
            Map<String, String> map = new ArrayMap<>();
            map.put("cart_id", cartId);
            map.put("cart_product_amount", amount);
            cartAmounts.put(cartId, map);
        }

        listener.onCartChanged();
        listener.onCartRefreshed();

    }

    /**
     * 删除购物车数量
     *
     * @param cartId 购物车商品ID
     */
    public void removeCart(String cartId) {
        if (cartAmounts.containsKey(cartId)) {
            cartAmounts.remove(cartId);
        }
    }


    /**
     * 删除购物车
     *
     * @param cartId 购物车商品ID
     */
    public void selectCart(String entityId, String cartId) {
        // Only the first call for an id has any effect: the id is recorded, its pending amount
        // edit is dropped, and it is unchecked. onCartChanged may fire twice, once from
        // deselectProduct and once here.
        if (!selectedCartIds.contains(cartId)) {
            selectedCartIds.add(cartId);
            removeCart(cartId);
            deselectProduct(entityId, cartId);
            listener.onCartChanged();
        }
    }

    /**
     * 选中购物车商品
     *
     * @param entityId 经营体ID
     * @param cartId   购物车ID
     */
    public void selectProduct(String entityId, String cartId) {

        // A duplicate cart id is not added again, but onCartChanged still fires.
        if (selectedProducts.containsKey(entityId)) {
            List<String> productIds = selectedProducts.get(entityId);
            if (!productIds.contains(cartId)) {
                productIds.add(cartId);
            }
        } else {
            List<String> productIds = new ArrayList<>();
            productIds.add(cartId);
            selectedProducts.put(entityId, productIds);
        }

        listener.onCartChanged();
    }

    /**
     * 取消选中购物车
     *
     * @param entityId 经营体ID
     * @param cartId   购物车ID
     */
    public void deselectProduct(String entityId, String cartId) {

        if (selectedProducts.containsKey(entityId)) {
            List<String> productIds = selectedProducts.get(entityId);
            if (productIds.contains(cartId)) {
                productIds.remove(cartId);

                // An entity whose last product is unchecked is removed, so containsKey in the
                // query methods means at least one product is checked.
                if (productIds.size() == 0) {
                    selectedProducts.remove(entityId);
                }

                listener.onCartChanged();
            }
        }
    }

    public boolean isProductSelected(String entityId, String cartId) {
        return selectedProducts.containsKey(entityId) && selectedProducts.get(entityId).contains(cartId);
    }


    private int countOfflineProducts(CartSummary cartSummary) {
        int offlineProductCount = 0;
        List<CartProduct> cartProducts = cartSummary.getCartProducts();
        for (CartProduct cartProduct : cartProducts) {
            // Counts products whose online flag is 0; the expression reads the same as
            // offlineProductCount++ on a match.
            offlineProductCount = cartProduct.getCart_product_online() == 0 ? ++offlineProductCount : offlineProductCount;
        }

        return offlineProductCount;
    }

    /**
     * 检查购物车商品是否全选
     *
     * @param cartSummary 购物车商品
     * @return true/false
     */
    public boolean isEntityFullySelected(CartSummary cartSummary) {

        if (selectedProducts.containsKey(cartSummary.getCart_entity_id())) {
            List<String> cartProductIds = selectedProducts.get(cartSummary.getCart_entity_id());
            int selectedCount = cartProductIds.size();
            int entityCount = cartSummary.getCartProducts().size();
            // Offline products cannot be counted as part of a full selection. For example, with 5
            // products, 1 of them offline and 4 checked, 4 == 5 - 1 gives true.
            return selectedCount == (entityCount - countOfflineProducts(cartSummary));
        }

        return false;
    }

    /**
     * 检查所有经营体商品是否全选
     *
     * @param cartSummaries 购物车商品
     * @return 是否全选
     */
    public boolean isAllSelected(List<CartSummary> cartSummaries) {
        boolean isAllSelected = false;
        int totalSelected = 0;
        Iterator<String> iterator = selectedProducts.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            totalSelected += selectedProducts.get(key).size();
        }

        int totalCount = 0;
        for (CartSummary cartSummary : cartSummaries) {
            List<CartProduct> cartProducts = cartSummary.getCartProducts();
            for (CartProduct cartProduct : cartProducts) {
                if (cartProduct.getCart_product_online() == 1) {
                    totalCount++;
                }
            }

        }

        // Compares the total number of checked ids with the number of products whose online flag
        // is 1. With no selections and no online products, 0 == 0 returns true.
        isAllSelected = totalSelected == totalCount;

        return isAllSelected;
    }


    /**
     * 根据购物车-是否配送获取对应的勾选商品
     *
     * @param cartSummary 购物车经营体
     * @param cartId      是否配送的取值
     * @return 购物车勾选的商品
     */
    private List<CartProduct> getProductsByDelivery(CartSummary cartSummary, String cartId) {
        List<CartProduct> cartProducts = new ArrayList<>();
        List<String> selectedProductIds = selectedProducts.get(cartSummary.getCart_entity_id());
        // An entity with nothing checked gives an empty list, so the sums and totals below come
        // out as 0 or "0.00".
        if (selectedProductIds != null && selectedProductIds.size() > 0) {
            for (CartProduct cartProduct : cartSummary.getCartProducts()) {
                // The second parameter is compared with each product's is-delivery field, not with
                // a cart id.
                if (cartProduct.getCart_product_is_delivery().equals(cartId) && selectedProductIds.contains(cartProduct.getCart_id())) {
                    cartProducts.add(cartProduct);
                }
            }
        }

        return cartProducts;
    }

    public int getEntityAmount(CartSummary cartSummary) {
        int totalAmount = 0;
        List<CartProduct> cartProducts = getProductsByDelivery(cartSummary, "1");
        for (CartProduct cartProduct : cartProducts) {
            // A pending edit takes precedence over the server amount; either string must parse as
            // an integer, or Integer.valueOf throws NumberFormatException.
            int amount = cartAmounts.containsKey(cartProduct.getCart_id()) ? Integer.valueOf(cartAmounts.get(cartProduct.getCart_id()).get("cart_product_amount")) : Integer.valueOf(cartProduct.getCart_product_amount());
            totalAmount += amount;
        }

        return totalAmount;
    }

    public int getEntityQuantity(CartSummary cartSummary) {
        int totalAmount = 0;
        List<CartProduct> cartProducts = getProductsByDelivery(cartSummary, "0");
        for (CartProduct cartProduct : cartProducts) {
            int amount = cartAmounts.containsKey(cartProduct.getCart_id()) ? Integer.valueOf(cartAmounts.get(cartProduct.getCart_id()).get("cart_product_amount")) : Integer.valueOf(cartProduct.getCart_product_amount());
            totalAmount += amount;
        }

        return totalAmount;
    }

    /**
     * 获取经营体勾选商品总金额
     *
     * @param cartSummary 购物车商品
     * @return 总金额
     */
    public String getEntityTotal(CartSummary cartSummary) {
        BigDecimal totalPrice = new BigDecimal(0);
        List<CartProduct> cartProducts = getProductsByDelivery(cartSummary, "1");
        for (CartProduct cartProduct : cartProducts) {
            // For "seckill" products the three tiers are summed, each using its own amount and
            // ignoring cartAmounts. For example, a special amount of 1 at 5.00 plus a first amount
            // of 2 at 10.00 gives 25.00.
            if (cartProduct.getCart_product_type().equals("seckill")) {
                if (cartProduct.getCart_product_special_amount() > 0) {
                    BigDecimal specialPrice = new BigDecimal(cartProduct.getCart_product_special_price());
                    totalPrice = totalPrice.add(specialPrice.multiply(new BigDecimal(cartProduct.getCart_product_special_amount())));
                }

                if (cartProduct.getCart_product_first_amount() > 0) {
                    BigDecimal price = new BigDecimal(cartProduct.getCart_product_price());
                    totalPrice = totalPrice.add(price.multiply(new BigDecimal(cartProduct.getCart_product_first_amount())));
                }

                if (cartProduct.getCart_product_twice_amount() > 0) {
                    BigDecimal twicePrice = new BigDecimal(cartProduct.getCart_product_twice_price());
                    totalPrice = totalPrice.add(twicePrice.multiply(new BigDecimal(cartProduct.getCart_product_twice_amount())));
                }
            } else {
                BigDecimal price = new BigDecimal(cartProduct.getCart_product_price());
                // Other products use the edited amount when one exists, otherwise the product's
                // own amount, multiplied by the unit price.
                totalPrice = totalPrice.add(price.multiply(new BigDecimal(cartAmounts.containsKey(cartProduct.getCart_id()) ? getCartAmount(cartProduct.getCart_id()) : cartProduct.getCart_product_amount())));
            }

        }

        // Rounded half-up to two places before formatting; going through double can lose precision
        // on very large totals.
        return formatPrice(totalPrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    /**
     * 获取经营体勾选商品总金额
     *
     * @param cartSummary 购物车商品
     * @return 总金额
     */
    public String getEntityTotalPrice(CartSummary cartSummary) {
        List<CartProduct> cartProducts = getProductsByDelivery(cartSummary, "0");
        // Same calculation as getEntityTotal, but over checked products whose is-delivery field is
        // "0".
        BigDecimal totalAmount = new BigDecimal(0);

        for (CartProduct cartProduct : cartProducts) {
            if (cartProduct.getCart_product_type().equals("seckill")) {
                if (cartProduct.getCart_product_special_amount() > 0) {
                    BigDecimal specialPrice = new BigDecimal(cartProduct.getCart_product_special_price());
                    totalAmount = totalAmount.add(specialPrice.multiply(new BigDecimal(cartProduct.getCart_product_special_amount())));
                }

                if (cartProduct.getCart_product_first_amount() > 0) {
                    BigDecimal price = new BigDecimal(cartProduct.getCart_product_price());
                    totalAmount = totalAmount.add(price.multiply(new BigDecimal(cartProduct.getCart_product_first_amount())));
                }

                if (cartProduct.getCart_product_twice_amount() > 0) {
                    BigDecimal twicePrice = new BigDecimal(cartProduct.getCart_product_twice_price());
                    totalAmount = totalAmount.add(twicePrice.multiply(new BigDecimal(cartProduct.getCart_product_twice_amount())));
                }
            } else {
                BigDecimal price = new BigDecimal(cartProduct.getCart_product_price());
                totalAmount = totalAmount.add(price.multiply(new BigDecimal(cartAmounts.containsKey(cartProduct.getCart_id()) ? getCartAmount(cartProduct.getCart_id()) : cartProduct.getCart_product_amount())));
            }
        }

        return formatPrice(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    /**
     * 获取经营体商品总价
     *
     * @param cartSummaries 购物车商品
     * @return 商品总价格
     */
    public String getTotalPrice(List<CartSummary> cartSummaries) {
        BigDecimal totalAmount = new BigDecimal(0);

        for (CartSummary cartSummary : cartSummaries) {
            // Each entity total is parsed back from its formatted text, so any change to
            // formatPrice must still produce plain decimal digits.
            BigDecimal entityTotal = new BigDecimal(getEntityTotal(cartSummary));
            BigDecimal entityTotalPrice = new BigDecimal(getEntityTotalPrice(cartSummary));
            totalAmount = totalAmount.add(entityTotal.add(entityTotalPrice));
        }

        return formatPrice(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    /**
     * 获取经营体商品总数量
     *
     * @param cartSummaries 购物车商品集合
     * @return 商品总数量
     */
    public int getTotalQuantity(List<CartSummary> cartSummaries) {
        int totalAmount = 0;
        for (CartSummary cartSummary : cartSummaries) {
            // Adds the checked quantities for both delivery flag values across all entities.
            totalAmount = getEntityAmount(cartSummary) + getEntityQuantity(cartSummary) + totalAmount;
        }

        return totalAmount;
    }


    public void updateTotalCount(List<CartSummary> cartSummaries) {
        int cartCount = 0;
        for (CartSummary cartSummary : cartSummaries) {
            // Counts product lines, not quantities: summaries holding 3 and 2 products give 5.
            cartCount += cartSummary.getCartProducts().size();
        }

        setCartCount(cartCount);
    }


    /**
     * 格式化金额
     *
     * @param price 价格
     * @return 格式化后的价格
     */
    private String formatPrice(double price) {
        // Always a point as the decimal mark, so getTotalPrice can read the text back as a number.
        DecimalFormat dFormat = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Produces at least one integer digit and exactly two decimals with no grouping, for
        // example 1234.5 becomes "1234.50" and 0.005 becomes "0.01".
        String p = dFormat.format(price);
        return p;
    }

    public int getCartCount() {
        return cartCount;
    }

    public void setCartCount(int cartCount) {
        this.cartCount = cartCount;
        // Broadcasts on every call, even when the count is unchanged.
        sendCartChangedBroadcast();
    }

    /**
     * 发送购物车数量发生改变广播
     */
    private void sendCartChangedBroadcast() {
        Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "cart_amount_changed");
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(WNBaseApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public interface CartListener {
        void onCartChanged();

        void onCartRefreshed();
    }
}
