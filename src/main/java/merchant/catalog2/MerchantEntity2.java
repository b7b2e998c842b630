/*
 * Holds one merchant entity with its text and numeric attributes, image lists and arrays of
 * attached offers, and derives a single commodity id from whichever offer kind is present. Shop
 * and commodity images arrive as arrays and are merged into their lists on the first call to the
 * matching getter, which then drops the array; the add and remove methods act only on the lists.
 * The has methods test each offer array for being non-null and non-empty, and getCommodityID
 * checks them in a fixed order. clone is shallow while deepClone copies through serialization.
 */
package merchant.catalog2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import merchant.annotation.FieldMapping;
import merchant.message.Message2;
import merchant.model.ProductInfo;

public class MerchantEntity2 implements Serializable, Cloneable {
	private static final long serialVersionUID = -496556783028471871L;
	public static final int ENTITY_TYPE_SHOP = 100;
	public static final int ENTITY_TYPE_GROUP = 200;
	public static final int ENTITY_TYPE_ACTIVITY = 300;
	private int entity_id;
	private int entity_type;
	private String entity_name;
	private String entity_desc;
	private String entity_city;
	private String entity_address;
	private String entity_country;
	private int entity_account_id;
	private int entity_is_fixed = 0;
	private String entity_distance;
	/**
	 * lng and lat start at 0.0 and keep it when no value is set, so a zero coordinate and an unset
	 * one read the same.
	 */
	@FieldMapping(path = "entity_location")
	private double lng = 0.000000d;
	@FieldMapping(path = "entity_location")
	private double lat = 0.000000d;
	private String entity_phone_no;
	private String entity_web;
	private int entity_public_account;
	/**
	 * Starts at -1, so an entity whose category was never set reads as -1 rather than 0.
	 */
	private int entity_category = -1;
	private String entity_popularity;
	private int entity_status;
	private String entity_baseinfo_version_no;
	private String entity_tags;
	private String entity_stars;
	private String entity_hours;
	private String entity_delivery_charge;
	private String entity_delivery_range;
	private String entity_delivery_charge_threshold;
	private int entity_is_service;
	private int entity_twice_price_flag;

	public String getEntity_delivery_charge() {
		return entity_delivery_charge;
	}

	public void setEntity_delivery_charge(String entity_delivery_charge) {
		this.entity_delivery_charge = entity_delivery_charge;
	}

	public String getEntity_delivery_charge_threshold() {
		return entity_delivery_charge_threshold;
	}

	public void setEntity_delivery_charge_threshold(
			String entity_delivery_charge_threshold) {
		this.entity_delivery_charge_threshold = entity_delivery_charge_threshold;
	}

	public String getEntity_delivery_range() {
		return entity_delivery_range;
	}

	public void setEntity_delivery_range(String entity_delivery_range) {
		this.entity_delivery_range = entity_delivery_range;
	}

	public int getEntity_is_service() {
		return entity_is_service;
	}

	public void setEntity_is_service(int entity_is_service) {
		this.entity_is_service = entity_is_service;
	}

	public int getEntity_twice_price_flag() {
		return entity_twice_price_flag;
	}

	public void setEntity_twice_price_flag(int entity_twice_price_flag) {
		this.entity_twice_price_flag = entity_twice_price_flag;
	}

	/**
	 * Uses the Product type from another catalog package; getCommodityID consults its first
	 * element last of all the offer kinds.
	 */
	public merchant.catalog.Product[] spot_products;

	// 公益
	public Product2[] public_welfare_products;

	public merchant.catalog.Product[] getSpot_products() {
		return spot_products;
	}

	public void setSpot_products(merchant.catalog.Product[] spot_products) {
		this.spot_products = spot_products;
	}

	public String getEntity_hours() {
		return entity_hours;
	}

	public void setEntity_hours(String entity_hours) {
		this.entity_hours = entity_hours;
	}

	public int isEntity_is_fixed() {
		return entity_is_fixed;
	}

	public void setEntity_is_fixed(int entity_is_fixed) {
		this.entity_is_fixed = entity_is_fixed;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
		this.entity_id = entity_id;
	}

	public int getEntity_type() {
		return entity_type;
	}

	public void setEntity_type(int entity_type) {
		this.entity_type = entity_type;
	}

	public int getEntity_category() {
		return entity_category;
	}

	public void setEntity_category(int entity_category) {
		this.entity_category = entity_category;
	}

	public String getEntity_country() {
		// Returns "CN" whenever no country was set, so callers never see null here while the field
		// itself stays null.
		return entity_country == null ? "CN" : entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}

	public String getEntity_name() {
		return entity_name;
	}

	public void setEntity_name(String entity_name) {
		this.entity_name = entity_name;
	}

	public String getEntity_desc() {
		return entity_desc;
	}

	public void setEntity_desc(String entity_desc) {
		this.entity_desc = entity_desc;
	}

	public String getEntity_city() {
		return entity_city;
	}

	public void setEntity_city(String entity_city) {
		this.entity_city = entity_city;
	}

	public String getEntity_address() {
		return entity_address;
	}

	public void setEntity_address(String entity_address) {
		this.entity_address = entity_address;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getEntity_phone_no() {
		return entity_phone_no;
	}

	public void setEntity_phone_no(String entity_phone_no) {
		this.entity_phone_no = entity_phone_no;
	}

	public String getEntity_web() {
		return entity_web;
	}

	public void setEntity_web(String entity_web) {
		this.entity_web = entity_web;
	}

	public int getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(int entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public int getEntity_public_account() {
		return entity_public_account;
	}

	public void setEntity_public_account(int entity_public_account) {
		this.entity_public_account = entity_public_account;
	}

	public String getEntity_tags() {
		return entity_tags;
	}

	public void setEntity_tags(String entity_tags) {
		this.entity_tags = entity_tags;
	}

	public int getEntity_status() {
		return entity_status;
	}

	public void setEntity_status(int entity_status) {
		this.entity_status = entity_status;
	}

	public String getEntity_baseinfo_version_no() {
		return entity_baseinfo_version_no;
	}

	public void setEntity_baseinfo_version_no(
			String entity_baseinfo_version_no) {
		this.entity_baseinfo_version_no = entity_baseinfo_version_no;
	}

	public String getEntity_distance() {
		return entity_distance;
	}

	public void setEntity_distance(String entity_distance) {
		this.entity_distance = entity_distance;
	}

	/**
	 * Staging array under the "entity_images" mapping name; getShopImages moves its elements into
	 * shopImages.
	 */
	@FieldMapping(name = "entity_images")
	private CommodityImage[] shopImagesArray;
	/**
	 * Shop images of the merchant
	 */
	private ArrayList<CommodityImage> shopImages = new ArrayList<>();

	/**
	 * Merges the array into the list once and then clears it, so a second call returns the list
	 * unchanged. Example: one image added through addShopImage plus two arrived in the array gives
	 * three elements, the added one first and then the two from the array.
	 */
	public ArrayList<CommodityImage> getShopImages() {
		if (parseImages(shopImages, shopImagesArray)) {
			shopImagesArray = null;
		}
		return shopImages;
	}

	/**
	 * Replacing the list also discards any unmerged array so its images are not appended to the
	 * new list later.
	 */
	public void setShopImages(ArrayList<CommodityImage> shopImages) {
		this.shopImagesArray = null;
		this.shopImages = shopImages;
	}

	/**
	 * Works on the list only, so call getShopImages first if images still in the array must come
	 * before the new one; after setShopImages(null) this throws NullPointerException.
	 */
	public void addShopImage(CommodityImage image) {
		shopImages.add(image);
	}

	/**
	 * The index counts only list elements, not images still waiting in the array; an index outside
	 * the list throws IndexOutOfBoundsException.
	 */
	public void removeShopImage(int index) {
		shopImages.remove(index);
	}

	/**
	 * Staging array under the "commodity_info" mapping name, merged into commodityImages by
	 * getCommodityImages.
	 */
	@FieldMapping(name = "commodity_info")
	private CommodityImage[] commodityImagesArray;
	/**
	 * Commodity images of the merchant
	 */
	private ArrayList<CommodityImage> commodityImages = new ArrayList<>();

	/**
	 * Same once-only merge as getShopImages, applied to commodityImagesArray and commodityImages.
	 */
	public ArrayList<CommodityImage> getCommodityImages() {
		if (parseImages(commodityImages, commodityImagesArray)) {
			commodityImagesArray = null;
		}
		return commodityImages;
	}

	public void setCommodityImages(ArrayList<CommodityImage> commodityImages) {
		this.commodityImagesArray = null;
		this.commodityImages = commodityImages;
	}

	/**
	 * Like the shop image methods, this and removeCommodityImage touch only the list and never an
	 * unmerged array.
	 */
	public void addCommodityImage(CommodityImage image) {
		commodityImages.add(image);
	}

	public void removeCommodityImage(int index) {
		commodityImages.remove(index);
	}

	/**
	 * Each offer array below may be null or empty, and the has methods treat both cases the same.
	 */
	@FieldMapping(name = "entity_public_msg_info")
	public Message2 lastPublicMessage;
	@FieldMapping(name = "coupons")
	public CouponCommodity[] wNcoupons;
	@FieldMapping(name = "seckill_commodities")
	public SeckillCommodity[] seckillCommodities;
	@FieldMapping(name = "booking_products")
	public ProductInfo[] wnReservations;
	@FieldMapping(name = "products")
	public merchant.model2.Product[] wnProducts;

	public String getEntity_popularity() {
		return entity_popularity;
	}

	public void setEntity_popularity(String entity_popularity) {
		this.entity_popularity = entity_popularity;
	}

	public String getEntity_stars() {
		return entity_stars;
	}

	public void setEntity_stars(String entity_stars) {
		this.entity_stars = entity_stars;
	}

	/**
	 * Appends all of input to output and returns true, or changes nothing and returns false when
	 * either is null; the helpers below follow the same rule for their own element types.
	 */
	private boolean parseImages(ArrayList<CommodityImage> output,
			CommodityImage[] input) {
		boolean parsed = false;
		if (input != null && output != null) {
			Collections.addAll(output, input);
			parsed = true;
		}
		return parsed;
	}

	private boolean parseSeckillCommdities(
			ArrayList<SeckillCommodity> output, SeckillCommodity[] input) {
		boolean parsed = false;
		if (input != null && output != null) {
			Collections.addAll(output, input);
			parsed = true;
		}
		return parsed;
	}

	private boolean parseVoucherCommdities(
			ArrayList<CouponCommodity> output, CouponCommodity[] input) {
		boolean parsed = false;
		if (input != null && output != null) {
			Collections.addAll(output, input);
			parsed = true;
		}
		return parsed;
	}

	private boolean parseProducts(ArrayList<merchant.model2.Product> output,
			merchant.model2.Product[] input) {
		boolean parsed = false;
		if (input != null && output != null) {
			Collections.addAll(output, input);
			parsed = true;
		}
		return parsed;
	}

	private boolean parseReservation(ArrayList<ProductInfo> output,
			ProductInfo[] input) {
		boolean parsed = false;
		if (input != null && output != null) {
			Collections.addAll(output, input);
			parsed = true;
		}
		return parsed;
	}

	/**
	 * Shallow copy: image lists and offer arrays are shared, so addShopImage on the copy also
	 * changes this entity's list; returns null if super.clone throws.
	 */
	@Override
	public MerchantEntity2 clone() {
		MerchantEntity2 merchant = null;
		try {
			merchant = (MerchantEntity2) super.clone();
		} catch (final CloneNotSupportedException e) {
		}
		return merchant;
	}

	/**
	 * Serializes to memory and reads back, so lists and arrays are copied too as long as every
	 * reachable object is serializable; an IOException or ClassNotFoundException yields null.
	 */
	public MerchantEntity2 deepClone() {
		MerchantEntity2 merchant = null;
		try {
			final ByteArrayOutputStream memBuff = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(memBuff);
			out.writeObject(this);
			final ByteArrayInputStream input = new ByteArrayInputStream(
					memBuff.toByteArray());
			final ObjectInputStream in = new ObjectInputStream(input);
			merchant = (MerchantEntity2) in.readObject();
		} catch (final IOException e) {
		} catch (final ClassNotFoundException e) {
		}
		return merchant;
	}

	/**
	 * Takes the first element of the first non-empty offer array in this order: seckill, coupons,
	 * products, reservations, public welfare, spot products; returns -1 when every one is null or
	 * empty. Example: no seckill items but two coupons gives the first coupon's id even when
	 * products also exist.
	 */
	public int getCommodityID() {
		int id = -1;
		if (hasSeckillCommodity()) {
			id = Integer.valueOf(seckillCommodities[0].getSeckill_comm_id())
					.intValue();
		} else if (hasVoucherCommodity()) {
			id = Integer.valueOf(wNcoupons[0].getCoupon_id()).intValue();
		} else if (hasProducts()) {
			id = Integer.valueOf(wnProducts[0].getProduct_id()).intValue();
		} else if (hasReservation()) {
			id = Integer.valueOf(wnReservations[0].getProduct_id()).intValue();
		} else if (hasPublicWelfare()) {
			// Product2 ids are text, so a non-numeric id here throws NumberFormatException out of
			// this method.
			id = Integer.valueOf(public_welfare_products[0].getProduct_id())
					.intValue();
		} else if (hasSpotProducts()) {
			id = Integer.valueOf(spot_products[0].getProduct_id()).intValue();
		}
		return id;
	}

	/**
	 * Each has method is true only for a non-null array with at least one element, which is the
	 * guard getCommodityID relies on before reading index 0.
	 */
	public boolean hasSeckillCommodity() {
		return seckillCommodities != null && seckillCommodities.length > 0;
	}

	public boolean hasVoucherCommodity() {
		return wNcoupons != null && wNcoupons.length > 0;
	}

	public boolean hasProducts() {
		return wnProducts != null && wnProducts.length > 0;
	}

	public boolean hasReservation() {
		return wnReservations != null && wnReservations.length > 0;
	}

	public boolean hasSpotProducts() {
		return spot_products != null && spot_products.length > 0;
	}

	public boolean hasPublicWelfare() {
		return public_welfare_products != null
				&& public_welfare_products.length > 0;
	}

	/**
	 * Kept as text exactly as received; no method in this class reads it.
	 */
	public String entity_is_special_seckill;
}
