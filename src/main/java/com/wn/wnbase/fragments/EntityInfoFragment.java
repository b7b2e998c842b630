/*
 * Shows the profile page of one merchant entity, given either as a MerchantEntity2 or as an
 * EntityDetail through the fragment arguments. Both forms live in a retained EntityInfoState, so
 * nearly every path first checks which one is set. onCreate builds the managers and adapters,
 * onCreateView binds the views and renders each section from state, and onStart fires the HTTP
 * queries with this fragment as a weakly held callback. onResult routes each reply by its tag
 * string into state and re-renders the matching section. Image and commodity edits go through
 * activities started for result with codes 400 and 500, and their results are written back into
 * state and sent to the server with updateEntity.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountNotificationActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CaptureActivity;
import com.wn.wnbase.activities.CashCommodityListActivity;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.EntityMemberActivity;
import com.wn.wnbase.activities.ImageDetailEditingActivity;
import com.wn.wnbase.activities.ImageGalleryActivity;
import com.wn.wnbase.activities.MerchantBookListActivity;
import com.wn.wnbase.activities.MerchantReservationListActivity;
import com.wn.wnbase.activities.MerchantSecKillCommodityActivity;
import com.wn.wnbase.activities.MerchantVouchersListActivity;
import com.wn.wnbase.activities.PreMessageListActivity;
import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.activities.SlideShowActivity;
import com.wn.wnbase.activities.TradeCommentListActivity;
import com.wn.wnbase.adapters.BookProductAdapter;
import com.wn.wnbase.adapters.BookingProductAdapter;
import com.wn.wnbase.adapters.CashCommodityAdapter;
import com.wn.wnbase.adapters.CouponAdapter;
import com.wn.wnbase.adapters.ImageCarouselAdapter;
import com.wn.wnbase.adapters.LatestAdapter;
import com.wn.wnbase.adapters.ShopImageAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.managers.QueryManager;
import com.wn.wnbase.util.ViewBackgroundUtil;
import com.wn.wnbase.util.PhoneUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.pagerindicator.IconPageIndicator;
import com.wn.wnbase.widgets.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.account.EntityDetail;
import merchant.account.FollowListResponse;
import merchant.booking.BookingProductItem;
import merchant.booking.BookingProductListResponse;
import com.squareup.otto.Subscribe;
import merchant.callback4.Callback;
import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.comment.LastTradeCommentResponse;
import merchant.comment.TradeComment;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.event.Marker2;
import merchant.event.Tagged;
import merchant.latest.LatestCategory;
import merchant.latest.LatestMessagesResponse;
import merchant.messagelist.PublicMessage;
import merchant.model.ProductInfo;
import merchant.model2.Coupon;
import com.wn.merchant.R;
import merchant.response2.ProductListResponse;
import merchant.response4.CouponListResponse;
import merchant.session.AppState;
import merchant.storage.AccountFollowAdapter;
import merchant.storage.EntityStore;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements the carousel's image-click listener, so a tap on a carousel page opens the slideshow,
 * and HttpCallback, whose onStart(String), onResult and onFailure receive every manager request
 * issued here. The one-argument onStart is the request callback and is separate from the lifecycle
 * onStart().
 */
public class EntityInfoFragment extends CustomLocationMapFragment implements
    ImageCarouselItemFragment.OnImageClickListener, HttpDataManager.HttpCallback {

  private static int MODE_FIXED = 0;
  private static int MODE_MOBILE = 1;
  private LinearLayout reviewSection;
  private RelativeLayout entityPhonePanel;
  private LinearLayout lastCommentPanel;
  private LinearLayout emptyReviewSection;
  /**
   * Five header star images, bound in initViews to star_1..star_5 of the entity star panel and
   * filled by showStars from the average comment rating.
   */
  private ImageView entityStarViews[];

  /**
   * Star images of the last-comment panel. updateCommentSection first fills them from the average
   * rating, then redraws them from the last comment's own integer rating when a last comment
   * exists.
   */
  private ImageView lastCommentStarViews[];

  private ImageView notEnoughReviewHelpButton;

  private TextView publicMessageTitle;
  private TextView publicMessageContent;

  /**
   * Entity manager used for the entity query, follow and unfollow, last-comment query, follow sync
   * and updateEntity. Several callbacks rebuild it when it is null before using it.
   */
  private EntityManager followManager;

  /**
   * Star images inside the comment section. updateReviewSection fills them with the same average
   * as entityStarViews.
   */
  private ImageView avgCommentStarViews[];

  private TextView addressText;

  private TextView scoreText;
  private View commentSection;

  private RelativeLayout emptyPublicMessagePanel;
  private RelativeLayout publicMessagePanel;
  private ImageView publicMessageImage;
  private IconPageIndicator publicMessageIndicator;
  private TextView seeAllLatest;
  private ViewPager publicMessagePager;
  private LatestAdapter latestAdapter;
  /**
   * Index of the page last selected in the latest-messages pager, written by that pager's
   * page-change listener.
   */
  private int latestPageIndex;

  private PublicMessageManager2 cacheManager;
  private int bookingPageIndex;
  private RelativeLayout bookingPanel;

  private ViewPager bookingPager;
  private IconPageIndicator bookingIndicator;
  private BookProductAdapter bookProductAdapter;
  private TextView seeAllBooking;
  private RelativeLayout bookingSlidePanel;
  /**
   * Query manager for the latest, product, book-service and coupon requests, each answered through
   * onResult.
   */
  private QueryManager promotionDataManager;
  private int bookServicePageIndex;
  private RelativeLayout bookServicePanel;
  private ViewPager bookServicePager;
  private IconPageIndicator bookServiceIndicator;
  private TextView seeAllBookService;
  private RelativeLayout bookServiceSlidePanel;

  private BookingProductAdapter bookingProductAdapter;


  private ViewPager couponPager;
  private IconPageIndicator couponIndicator;
  private RelativeLayout couponPanel;
  private RelativeLayout couponSlidePanel;
  private TextView seeAllCoupon;
  private int couponPageIndex;
  private CouponAdapter couponAdapter;
  private Button followButton;
  private TextView followedCountText;
  private ImageView entityTypeIcon;
  private TextView commentLabel;
  private String dialogOptions[];

  /**
   * Running SaveFollowTask, or null. onStop cancels and clears it, and onSaveFinished clears it
   * when the task ends.
   */
  private AsyncTask saveTask;
  private RelativeLayout followButtonPanel;

  private RelativeLayout rootContainer;
  private LinearLayout rootPanel;

  /**
   * Formats the last comment's creation date as a time relative to now in updateCommentSection.
   */
  private PrettyTime prettyTime = new PrettyTime();

  /**
   * Overlay on rootContainer. It switches to loading when any request starts and back to the null
   * state on every result or failure.
   */
  protected StateView stateView;

  /**
   * Read from the arguments in onCreate. When true, the review, comment and location areas stay
   * hidden, the menu becomes menu_done, onActivityCreated skips its extra queries and the add-icon
   * click handlers are not attached.
   */
  private boolean previewMode;
  private ViewPager entityImagesPager;


  private CirclePageIndicator entityImagesIndicator;
  private ImageCarouselAdapter carouselAdapter;

  private RelativeLayout goodsSection;
  private ListView commodityList;
  private CashCommodityAdapter commodityAdapter;
  private TextView commodityTitle;
  private TextView seeAllCommodity;
  private ImageView commodityAddIcon;

  private GridView shopPhotoGrid;
  private ShopImageAdapter shopPhotoAdapter;
  private TextView seeAllShopPhotos;
  private ImageView shopPhotoAddIcon;
  protected TextView currentLocationText;
  private TextView shopTitle;
  private TextView shopTags;
  private TextView shopIntro;
  private TextView businessHours;
  private TextView phoneNumber;
  private int pageModes[] = {MODE_FIXED, MODE_MOBILE};

  /**
   * Packs the entity plus the map keys into the arguments. This class reads only entityInfo and
   * previewMode back from them; the other keys describe the map marker and position. entityInfo
   * must be non-null, since its coordinates and address are read here.
   */
  public static EntityInfoFragment newInstance(MerchantEntity2 entityInfo, boolean previewMode) {
    EntityInfoFragment fragment = new EntityInfoFragment();
    Bundle args = new Bundle();
    args.putSerializable("entityInfo", entityInfo);
    args.putBoolean("previewMode", previewMode);
    // The marker uses the entity's own coordinates; refreshLocation may later move it for a
    // non-fixed entity.
    args.putDouble("lat", entityInfo.getLat());
    args.putDouble("lng", entityInfo.getLng());
    args.putString("city", entityInfo.getEntity_city());
    args.putString("address", entityInfo.getEntity_address());
    args.putBoolean("mark", true);
    args.putInt("mark_drawable", R.drawable.ic_bubble_shop);
    args.putBoolean("picking_location", false);
    args.putBoolean("header", false);
    // In preview the show_current_position key is left out entirely rather than stored as false.
    if (!previewMode) {
      args.putBoolean("show_current_position", true);
    }
    args.putString("country", entityInfo.getEntity_country());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Same argument layout as the MerchantEntity2 overload, except that the marker drawable depends
   * on mFixedEntity. A value above 0 gives the shop bubble, and 0 or below gives the
   * mobile-business bubble, while the other overload always uses the shop bubble.
   */
  public static EntityInfoFragment newInstance(EntityDetail entityInfo, boolean previewMode) {
    EntityInfoFragment fragment = new EntityInfoFragment();
    Bundle args = new Bundle();
    args.putSerializable("entityInfo", entityInfo);
    args.putBoolean("previewMode", previewMode);
    if (entityInfo.mFixedEntity > 0) {
      args.putInt("mark_drawable", R.drawable.ic_bubble_shop);
    } else {
      args.putInt("mark_drawable", R.drawable.ic_bubble_mobilebusiness);
    }
    args.putString("address", entityInfo.getEntity_address());
    args.putDouble("lat", entityInfo.getLat());
    args.putDouble("lng", entityInfo.getLng());
    args.putString("city", entityInfo.getEntity_city());
    args.putBoolean("mark", true);
    args.putBoolean("picking_location", false);
    args.putBoolean("header", false);
    if (!previewMode) {
      args.putBoolean("show_current_position", true);
    }
    args.putString("country", entityInfo.getEntityCountry());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Sizes a ListView to the total height of all its rows plus dividers, so the whole list shows
   * inside a scrolling parent. Example: three rows of 120 px with a 2 px divider give 360 + 2 * 2
   * = 364 px. The view must already have layout params, and a null adapter leaves the height
   * unchanged.
   */
  public static void fitListViewHeight(ListView listView) {
    ListAdapter listAdapter;
    int totalHeight = 0;
    listAdapter = listView.getAdapter();
    if (listAdapter == null) {
      return;
    }

    for (int i = 0; i < listAdapter.getCount(); i++) {
      // Passing null as the convert view inflates a fresh row for each position, so the cost is
      // one inflation per row on every call.
      View listItem = listAdapter.getView(i, null, listView);
      // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height without a
      // width constraint.
      listItem.measure(0, 0);
      totalHeight += listItem.getMeasuredHeight();
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height =
        totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  /**
   * Casts the inherited persistent state; createPersistentState guarantees it is an
   * EntityInfoState.
   */
  public EntityInfoState getState() {
    return (EntityInfoState) getPersistentState();
  }

  @Override
  protected PersistentState createPersistentState() {
    return new EntityInfoState();
  }

  /**
   * Copies the entity argument into state only on first creation. When a saved bundle exists, the
   * copy is skipped and the entity is taken from whatever the persistent state already holds.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null && getArguments() != null) {
      // The runtime type decides which state field is filled. Anything that is not a
      // MerchantEntity2 is cast to EntityDetail, so any other serializable there would throw
      // ClassCastException.
      if (getArguments().getSerializable("entityInfo") instanceof MerchantEntity2) {
        getState().mEntityInfo = (MerchantEntity2) getArguments().getSerializable("entityInfo");
        getActivity().setTitle(getState().mEntityInfo.getEntity_name());
      } else {
        getState().mEntityDetailInfo = (EntityDetail) getArguments().getSerializable("entityInfo");
        getActivity().setTitle(getState().mEntityDetailInfo.mEntityName);
      }
      previewMode = getArguments().getBoolean("previewMode");
    }
    // previewMode is a plain field and is not kept in the state, so it is read from the arguments
    // again on every creation.
    if (getArguments() != null) {
      previewMode = getArguments().getBoolean("previewMode");
    }
    // Everything after this needs one entity form. Returning here leaves the managers and adapters
    // unset, and the later lifecycle methods use them.
    if (getState().mEntityInfo == null && getState().mEntityDetailInfo == null) {
      return;
    }
    dialogOptions = new String[]{
        getString(R.string.call_with_phone_no),
        getString(R.string.cancel)
    };
    // Each manager is tied to this fragment's lifecycle helper and reports back through the weak
    // HttpCallback references passed with each request.
    cacheManager = new PublicMessageManager2(getLifecycleHelper());
    promotionDataManager = new QueryManager(getLifecycleHelper());
    followManager = new EntityManager(getLifecycleHelper());
    // The commodity list shows the spot products of whichever form is present. The number 3 is
    // passed the same way to the photo adapter below.
    if (getState().mEntityInfo != null) {
      commodityAdapter =
          new CashCommodityAdapter(activity, getState().mEntityInfo.spot_products, 3);
    } else {
      commodityAdapter = new CashCommodityAdapter(activity,
          getState().mEntityDetailInfo.getSpot_products(), 3);
    }
    if (getState().mEntityInfo != null) {
      shopPhotoAdapter =
          new ShopImageAdapter(activity,
              getState().mEntityInfo.getShopImages(),
              3);
    } else {
      shopPhotoAdapter = new ShopImageAdapter(activity,
          getState().mEntityDetailInfo.getShopImages(),
          3);
    }
    // The carousel uses the same shop-image list as the photo grid, so edits made through the
    // state show up in both after a notify.
    if (getState().mEntityInfo != null) {
      carouselAdapter =
          new ImageCarouselAdapter(getFragmentManager(), getState().mEntityInfo.getShopImages());
    } else {
      carouselAdapter = new ImageCarouselAdapter(getFragmentManager(), getState().mEntityDetailInfo.getShopImages());
    }
    // Routes carousel page taps to onImageClick, which opens the slideshow at that position.
    carouselAdapter.itemListener = this;

    // Outside test mode the fragment contributes a menu; onCreateOptionsMenu then reads AppState's
    // entity, which must be set.
    if (!WNBaseApplication.getInstance().isTestMode()) {
      setHasOptionsMenu(true);
    }
    // Clears the flag so that onResume re-queries the last trade comment only after something else
    // sets it again.
    AppState.getInstance().mNeedRefreshTradeCommentFlag = false;
  }

  /**
   * Re-renders the header text and reapplies the map arguments when flagged, then refreshes the
   * location line and marker. The last-comment query uses mEntityDetailInfo's id, so it requires
   * the detail to be loaded.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.d("EntityInfoFragment", "onResume");

    refreshEntityHeader();

    refreshLocation();

    if (AppState.getInstance().mNeedRefreshTradeCommentFlag) {
      followManager.queryLastTradeComment(
          getState().mEntityDetailInfo.mEntityId,
          new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * Issues five queries on every start. Each reply arrives through onResult and is told apart by
   * its tag.
   */
  @Override
  public void onStart() {
    super.onStart();
    loadReservations();
    loadProductDates();
    loadCoupons();
    loadLatestCategory();
    requestEntityDetail();
  }

  /**
   * Queries the full entity by id, taking the MerchantEntity2 id when present and the detail id
   * otherwise. onResult's queryWithIdTag branch stores the reply as mEntityDetailInfo.
   */
  private void requestEntityDetail() {
    if (getState().mEntityInfo != null) {
      followManager.queryEntityById(getState().mEntityInfo.getEntity_id(),
          new WeakReference<HttpDataManager.HttpCallback>(this));
    } else {
      followManager.queryEntityById(getState().mEntityDetailInfo.mEntityId,
          new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * cancel(true) makes saveFollowData stop at its next isCancelled check. For a cancelled
   * AsyncTask onPostExecute is not called, so onSaveFinished does not run and no further sync
   * round starts.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (saveTask != null) {
      saveTask.cancel(true);
      saveTask = null;
    }
  }

  /**
   * Registration on the event bus here is matched by unregister in onDestroyView, which limits
   * event delivery to the lifetime of the view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_entity_info,
        container,
        false);
    initViews(view);
    WNBaseApplication.getGlobalConfig().register(this);
    return view;
  }

  /**
   * Writes the bare location name, without the prefix that initViews and refreshLocation add, and
   * does nothing in test mode.
   */
  protected void refreshCurrentLocation() {
    if (!WNBaseApplication.getInstance().isTestMode()) {
      currentLocationText.setText(LocationHelper.getInstance().getLocationName());
    }
  }

  /**
   * Binds every view, wires the click handlers and fills the header from whichever entity form is
   * present. The update* calls at the end render each section from the current state. They must
   * come after the lookups, because each one reads the fields assigned here.
   */
  protected void initViews(View view) {
    entityImagesPager =
        (ViewPager) view.findViewById(R.id.entity_images_pager);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // The image pager is sized to the full screen width with a 4:3 width-to-height ratio. Example:
    // 1080 px wide gives 1080 * 3 / 4 = 810 px high. The multiplication comes first so integer
    // division loses nothing for widths divisible by 4.
    ViewGroup.LayoutParams layoutParams = entityImagesPager.getLayoutParams();
    layoutParams.width = displayMetrics.widthPixels;
    layoutParams.height = displayMetrics.widthPixels * 3 / 4;

    entityImagesPager.setLayoutParams(layoutParams);

    entityImagesIndicator =
        (CirclePageIndicator) view.findViewById(R.id.entity_images_indicator);

    // Seckill panel
    seeAllLatest = (TextView) view.findViewById(R.id.see_all_latest);
    seeAllLatest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A logged-out user is asked to log in, and the callback runs the same action afterwards.
        // A logged-in user gets the action at once. The other see-all links and star panels follow
        // this same pattern.
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              openSecKillList();
            }
          });
        } else {
          openSecKillList();
        }
      }
    });
    // Booking panel
    bookingPanel = (RelativeLayout) view.findViewById(R.id.re_booking);
    bookServicePanel = (RelativeLayout) view.findViewById(R.id.re_book_service);
    // Both booking panels start visible. updateCategorySections later hides the one that does not
    // match the entity category.
    bookingPanel.setVisibility(View.VISIBLE);
    bookingSlidePanel = (RelativeLayout) view.findViewById(R.id.re_booking_slide);
    seeAllBooking = (TextView) view.findViewById(R.id.see_all_booking);
    seeAllBooking.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              openBookList();
            }
          });
        } else {
          openBookList();
        }
      }
    });

    // Book service
    bookServicePanel.setVisibility(View.VISIBLE);
    bookServiceSlidePanel =
        (RelativeLayout) view.findViewById(R.id.re_book_service_slide);
    seeAllBookService = (TextView) view.findViewById(R.id.see_all_book_service);
    seeAllBookService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              openReservationList();
            }
          });
        } else {
          openReservationList();
        }
      }
    });

    // Coupon panel
    couponPanel = (RelativeLayout) view.findViewById(R.id.re_coupon);
    couponSlidePanel = (RelativeLayout) view.findViewById(R.id.re_coupon_slide);
    seeAllCoupon = (TextView) view.findViewById(R.id.see_all_coupon);
    seeAllCoupon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              openVoucherList();
            }
          });
        } else {
          openVoucherList();
        }
      }
    });
    // The root panel
    rootPanel = (LinearLayout) view.findViewById(R.id.root_panel);

    // Commodity panel
    goodsSection =
        (RelativeLayout) view.findViewById(R.id.entity_info_goods_section);
    commodityList = (ListView) view.findViewById(R.id.commodity_list);
    seeAllCommodity = (TextView) view.findViewById(R.id.see_all_commodity);
    commodityAddIcon = (ImageView) view.findViewById(R.id.commodity_add_icon);
    commodityTitle = (TextView) view.findViewById(R.id.commodity_title);
    scoreText = (TextView) view.findViewById(R.id.score);
    scoreText.setVisibility(View.GONE);
    // The section title is one of two fixed literal strings, chosen by the category threshold 200.
    // The same threshold selects the booking or book-service section and the options menu. With
    // neither form present, the first title is used.
    if (getState().mEntityInfo != null) {
      if (getState().mEntityInfo.getEntity_category() < 200) {
        commodityTitle.setText("\u73b0\u8d27\u5546\u54c1");
      } else {
        commodityTitle.setText("\u670d\u52a1\u76ee\u5f55");
      }
    } else if (getState().mEntityDetailInfo != null) {
      if (getState().mEntityDetailInfo.mEntityCategory < 200) {
        commodityTitle.setText("\u73b0\u8d27\u5546\u54c1");
      } else {
        commodityTitle.setText("\u670d\u52a1\u76ee\u5f55");
      }
    } else {
      commodityTitle.setText("\u73b0\u8d27\u5546\u54c1");
    }

    // Shop Photo panel
    shopPhotoGrid = (GridView) view.findViewById(R.id.shop_photo_grid);
    seeAllShopPhotos = (TextView) view.findViewById(R.id.see_all_shop_photos);
    shopPhotoAddIcon = (ImageView) view.findViewById(R.id.shop_photo_add_icon);

    // Entity Header
    currentLocationText = (TextView) view.findViewById(R.id.current_location);
    // The location line is hidden in preview and test mode. Otherwise it is filled only when the
    // location name is non-empty, prefixed with the care_address string.
    if (previewMode || WNBaseApplication.getInstance().isTestMode()) {
      currentLocationText.setVisibility(View.GONE);
    } else {
      if (!TextUtils.isEmpty(LocationHelper.getInstance().getLocationName())) {
        currentLocationText.setText(getString(R.string.care_address)
            + LocationHelper.getInstance().getLocationName());
      }
    }
    shopTitle = (TextView) view.findViewById(R.id.shop_title);

    shopTags = (TextView) view.findViewById(R.id.shop_tags);

    shopIntro = (TextView) view.findViewById(R.id.shop_intro);
    addressText = (TextView) view.findViewById(R.id.address_text);
    businessHours = (TextView) view.findViewById(R.id.business_hour);
    phoneNumber = (TextView) view.findViewById(R.id.phone_number);
    phoneNumber = (TextView) view.findViewById(R.id.phone_number);
    followButton = (Button) view.findViewById(R.id.button_follow);
    followedCountText = (TextView) view.findViewById(R.id.followed_count);
    followButtonPanel =
        (RelativeLayout) view.findViewById(R.id.follow_button_panel);
    followButtonPanel.setVisibility(View.GONE);
    // Toggles follow state based on mFollowed, and the server reply flips mFollowed in
    // onFollowResult or onUnfollowResult. Only the logged-in path also updates the displayed
    // count, before the server answers. Example: 10 followers shows 11 right after tapping follow.
    // mEntityDetailInfo must be loaded.
    followButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              if (getState().mEntityDetailInfo.mFollowed) {
                Log.d("EntityInfoFragment", "Start to unfollow entity");
                followManager.unfollowEntity(getState().mEntityDetailInfo.mEntityId,
                    new WeakReference<HttpDataManager.HttpCallback>(EntityInfoFragment.this));
              } else {
                Log.d("EntityInfoFragment", "Start to follow entity");
                followManager.followEntity(getState().mEntityDetailInfo.mEntityId,
                    new WeakReference<HttpDataManager.HttpCallback>(EntityInfoFragment.this));
              }
            }
          });
        } else {
          int followedCount;
          followedCount = getState().mEntityDetailInfo.mFollowCount;
          if (getState().mEntityDetailInfo.mFollowed) {
            Log.d("EntityInfoFragment", "Start to unfollow entity");
            followManager.unfollowEntity(getState().mEntityDetailInfo.mEntityId,
                new WeakReference<HttpDataManager.HttpCallback>(EntityInfoFragment.this));
            followedCount -= 1;
          } else {
            Log.d("EntityInfoFragment", "Start to follow entity");
            followManager.followEntity(getState().mEntityDetailInfo.mEntityId,
                new WeakReference<HttpDataManager.HttpCallback>(EntityInfoFragment.this));
            followedCount += 1;
          }
          ViewBackgroundUtil.setText(reviewSection, R.id.followed_count_label,
              followedCount + "");
          // Stores the adjusted count so that later review-section renders show the same number.
          getState().mEntityDetailInfo.mFollowCount = followedCount;
        }
      }
    });
    // The comment label gets its click handler only in test mode; outside it commentLabel stays
    // null.
    if (WNBaseApplication.getInstance().isTestMode()) {

      commentLabel = (TextView) view.findViewById(R.id.comment_label);
      commentLabel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getState().mEntityInfo == null && getState().mEntityDetailInfo == null) {
            return;
          }
          if (!AppState.getInstance().hasLogined()) {
            ((BaseActivity) getActivity()).requestLogin(new Callback() {
              @Override
              public void onAction() {
                Intent intent = new Intent(activity, TradeCommentListActivity.class);
                if (getState().mEntityInfo != null) {
                  intent.putExtra("entity_id",
                      getState().mEntityInfo.getEntity_id());
                } else {
                  intent.putExtra("entity_id",
                      getState().mEntityDetailInfo.mEntityId);
                }
                startActivity(intent);
              }
            });
          } else {
            Intent intent = new Intent(activity, TradeCommentListActivity.class);
            if (getState().mEntityInfo != null) {
              intent.putExtra("entity_id",
                  getState().mEntityInfo.getEntity_id());
            } else {
              intent.putExtra("entity_id",
                  getState().mEntityDetailInfo.mEntityId);
            }
            startActivity(intent);
          }
        }
      });
    }

    entityTypeIcon = (ImageView) view.findViewById(R.id.entity_type_icon);
    if (getState().mEntityInfo != null) {
      shopTitle.setText(getState().mEntityInfo.getEntity_name());
      shopIntro.setText(getState().mEntityInfo.getEntity_desc());
      addressText.setText(getState().mEntityInfo.getEntity_address());
      businessHours.setText(getState().mEntityInfo.getEntity_hours());
      phoneNumber.setText(getState().mEntityInfo.getEntity_phone_no());
      shopTags.setText(getState().mEntityInfo.getEntity_tags());
      // An isEntity_is_fixed value above 0 shows ic_seller, otherwise ic_shop. The EntityDetail
      // branch below uses mFixedEntity with the same rule.
      if (getState().mEntityInfo.isEntity_is_fixed() > 0) {
        entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_seller));
      } else {
        entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shop));
      }
    } else {
      shopTitle.setText(getState().mEntityDetailInfo.mEntityName);
      shopIntro.setText(getState().mEntityDetailInfo.mEntityDescription);
      addressText.setText(getState().mEntityDetailInfo.getEntity_address());
      businessHours.setText(getState().mEntityDetailInfo.mEntityBusinessHour);
      phoneNumber.setText(getState().mEntityDetailInfo.mEntityPhoneNumber);
      shopTags.setText(getState().mEntityDetailInfo.mEntityTags);
      if (getState().mEntityDetailInfo.mFixedEntity > 0) {
        entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_seller));
      } else {
        entityTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shop));
      }
    }
    // Tags are hidden in test mode even though they were just filled in.
    if (WNBaseApplication.getInstance().isTestMode()) {
      shopTags.setVisibility(View.GONE);
    }

    publicMessageImage =
        (ImageView) view.findViewById(R.id.public_message_image);
    publicMessageTitle =
        (TextView) view.findViewById(R.id.public_message_title);
    publicMessageContent =
        (TextView) view.findViewById(R.id.public_message_content);

    emptyReviewSection =
        (LinearLayout) view.findViewById(R.id.empty_review_section);
    reviewSection = (LinearLayout) view.findViewById(R.id.review_section);

    notEnoughReviewHelpButton =
        (ImageView) view.findViewById(R.id.not_enough_review_help_button);
    notEnoughReviewHelpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showHelpDialog();
      }
    });

    rootContainer = (RelativeLayout) view.findViewById(R.id.root_container_view);
    // The state overlay is attached to the root container found just above, so it must be created
    // after that lookup.
    stateView = new StateView(activity, rootContainer);
    emptyPublicMessagePanel =
        (RelativeLayout) view.findViewById(R.id.empty_public_message_panel);
    publicMessagePanel =
        (RelativeLayout) view.findViewById(R.id.public_message_panel);
    LinearLayout entityStarPanel =
        (LinearLayout) view.findViewById(R.id.entity_star_panel);
    // The three star arrays are filled the same way. Each looks up star_1..star_5 inside its own
    // panel, so identical ids do not clash.
    entityStarViews = new ImageView[5];
    entityStarViews[0] = (ImageView) entityStarPanel.findViewById(R.id.star_1);
    entityStarViews[1] = (ImageView) entityStarPanel.findViewById(R.id.star_2);
    entityStarViews[2] = (ImageView) entityStarPanel.findViewById(R.id.star_3);
    entityStarViews[3] = (ImageView) entityStarPanel.findViewById(R.id.star_4);
    entityStarViews[4] = (ImageView) entityStarPanel.findViewById(R.id.star_5);
    // Tapping the header stars opens the trade comment list for the displayed entity, preferring
    // the MerchantEntity2 id. It returns early when no entity form is present.
    entityStarPanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getState().mEntityInfo == null && getState().mEntityDetailInfo == null) {
          return;
        }
        if (!AppState.getInstance().hasLogined()) {
          ((BaseActivity) getActivity()).requestLogin(new Callback() {
            @Override
            public void onAction() {
              Intent intent = new Intent(activity, TradeCommentListActivity.class);
              if (getState().mEntityInfo != null) {
                intent.putExtra("entity_id",
                    getState().mEntityInfo.getEntity_id());
              } else {
                intent.putExtra("entity_id",
                    getState().mEntityDetailInfo.mEntityId);
              }
              startActivity(intent);
            }
          });
        } else {
          Intent intent = new Intent(activity, TradeCommentListActivity.class);
          if (getState().mEntityInfo != null) {
            intent.putExtra("entity_id",
                getState().mEntityInfo.getEntity_id());
          } else {
            intent.putExtra("entity_id",
                getState().mEntityDetailInfo.mEntityId);
          }
          startActivity(intent);
        }
      }
    });

    LinearLayout avgCommentPanel =
        (LinearLayout) view.findViewById(R.id.avg_comment_stars_panel);
    commentSection = view.findViewById(R.id.comment_section);
    avgCommentStarViews = new ImageView[5];
    avgCommentStarViews[0] = (ImageView) avgCommentPanel.findViewById(R.id.star_1);

    avgCommentStarViews[1] = (ImageView) avgCommentPanel.findViewById(R.id.star_2);
    avgCommentStarViews[2] = (ImageView) avgCommentPanel.findViewById(R.id.star_3);
    avgCommentStarViews[3] = (ImageView) avgCommentPanel.findViewById(R.id.star_4);
    avgCommentStarViews[4] = (ImageView) avgCommentPanel.findViewById(R.id.star_5);

    // Like the comment label, the whole comment section is clickable only in test mode.
    if (WNBaseApplication.getInstance().isTestMode()) {
      commentSection.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getState().mEntityInfo == null && getState().mEntityDetailInfo == null) {
            return;
          }
          if (!AppState.getInstance().hasLogined()) {
            ((BaseActivity) getActivity()).requestLogin(new Callback() {
              @Override
              public void onAction() {
                Intent intent = new Intent(activity, TradeCommentListActivity.class);
                if (getState().mEntityInfo != null) {
                  intent.putExtra("entity_id",
                      getState().mEntityInfo.getEntity_id());
                } else {
                  intent.putExtra("entity_id",
                      getState().mEntityDetailInfo.mEntityId);
                }
                startActivity(intent);
              }
            });
          } else {
            Intent intent = new Intent(activity, TradeCommentListActivity.class);
            if (getState().mEntityInfo != null) {
              intent.putExtra("entity_id",
                  getState().mEntityInfo.getEntity_id());
            } else {
              intent.putExtra("entity_id",
                  getState().mEntityDetailInfo.mEntityId);
            }
            startActivity(intent);
          }
        }
      });
    }
    lastCommentPanel = (LinearLayout) view.findViewById(R.id.last_comment_panel);
    lastCommentStarViews = new ImageView[5];
    lastCommentStarViews[0] = (ImageView) lastCommentPanel.findViewById(R.id.star_1);
    lastCommentStarViews[1] = (ImageView) lastCommentPanel.findViewById(R.id.star_2);
    lastCommentStarViews[2] = (ImageView) lastCommentPanel.findViewById(R.id.star_3);
    lastCommentStarViews[3] = (ImageView) lastCommentPanel.findViewById(R.id.star_4);
    lastCommentStarViews[4] = (ImageView) lastCommentPanel.findViewById(R.id.star_5);

    entityPhonePanel = (RelativeLayout) view.findViewById(R.id.entity_phone_panel);
    entityPhonePanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dials whatever number the phone field shows at tap time, trimmed. That text reflects the
        // latest refreshEntityHeader pass.
        PhoneUtils.call(getActivity(), phoneNumber.getText().toString().trim());
      }
    });
    updateShopImageCarousel();
    if (getState().mEntityDetailInfo != null) {
      int entityType = getState().mEntityDetailInfo.mEntityType;
    } else {
      int entityType = getState().mEntityInfo.getEntity_type();
    }
    // Renders each section from the state as it stands now. Sections that depend on network
    // replies show their empty or hidden form until onResult re-renders them.
    updateCommoditySection();
    updateShopPhotoSection();
    updateCommentSection();
    updateLatestSection();
    updateFollowButton();
    updateReviewSection();
    updateCategorySections();
    updateCouponSection();
  }


  /**
   * Shows exactly one of the booking and book-service sections. A category below 200 gives
   * booking, otherwise book service. Each update method hides the other panel first. With neither
   * entity form present nothing changes.
   */
  private void updateCategorySections() {
    if (getState().mEntityInfo != null) {
      if (getState().mEntityInfo.getEntity_category() < 200) {
        updateBookingSection();
      } else {
        updateBookServiceSection();
      }
    } else {
      if (getState().mEntityDetailInfo != null) {
        if (getState().mEntityDetailInfo.mEntityCategory < 200) {
          updateBookingSection();
        } else {
          updateBookServiceSection();
        }
      }
    }
  }

  private void showHelpDialog() {
    activity.showAlert(getString(R.string.help),
        getString(R.string.help_not_enough_review));
  }

  /**
   * Preview mode and an entity with no trades and no followers both show the empty placeholder.
   * Otherwise the follow and trade counts and the average rating are shown. Example: 17 total
   * stars over 4 comments gives 4.25, drawn as four full stars and one empty one. Zero comments
   * gives 0.0 rather than a division by zero.
   */
  private void updateReviewSection() {
    if (previewMode) {
      emptyReviewSection.setVisibility(View.VISIBLE);
      reviewSection.setVisibility(View.GONE);
      return;
    }
    if (getState().mEntityDetailInfo == null
        || (getState().mEntityDetailInfo.mTradeCount == 0
        && getState().mEntityDetailInfo.mFollowCount == 0)) {
      emptyReviewSection.setVisibility(View.VISIBLE);
      reviewSection.setVisibility(View.GONE);
    } else {
      emptyReviewSection.setVisibility(View.GONE);
      reviewSection.setVisibility(View.VISIBLE);
      ViewBackgroundUtil.setText(reviewSection, R.id.followed_count_label,
          getState().mEntityDetailInfo.mFollowCount + "");
      ViewBackgroundUtil.setText(reviewSection, R.id.trade_count_label,
          getState().mEntityDetailInfo.mTradeCount + "");
      double avgAvgCommentStar = 0.0;
      if (getState().mEntityDetailInfo.mCommentCount > 0) {
        avgAvgCommentStar =
            (double) getState().mEntityDetailInfo.mTotalCommentStars /
                getState().mEntityDetailInfo.mCommentCount;
      }
      scoreText.setText(avgAvgCommentStar + "");
      showStars(avgAvgCommentStar, entityStarViews);
      showStars(avgAvgCommentStar, avgCommentStarViews);
    }
  }

  /**
   * Fills the image array with floor(rating) full stars, then at most one half star, then empty
   * ones. The half star appears only when rounding goes up, that is when the fraction is at least
   * .5. Example: 3.5 gives floor 3 and round 4, drawn as full, full, full, half, empty. 2.3 gives
   * two full and three empty. Ratings of 5 or more fill every star.
   */
  private void showStars(double rating, ImageView[] answer) {
    int fullStar = R.drawable.ic_star_full;
    int emptyStar = R.drawable.ic_star_empty;
    int halfStar = R.drawable.ic_star_half;
    int fullStarNumber = (int) Math.floor(rating);
    boolean shouldShowHalfStar =
        (int) Math.round(rating) > fullStarNumber;
    for (int i = 0; i < answer.length; i++) {
      if (i < fullStarNumber) {
        answer[i].setImageResource(fullStar);
      } else if (shouldShowHalfStar) {
        answer[i].setImageResource(halfStar);
        shouldShowHalfStar = false;
      } else {
        answer[i].setImageResource(emptyStar);
      }
    }
  }

  /**
   * Requests the latest-message categories for the entity. onResult's seckillQueryTag branch is
   * the one that reads a LatestMessagesResponse into wnLatestCategory and re-renders that section.
   */
  private void loadLatestCategory() {
    if (getState().mEntityInfo != null) {
      promotionDataManager.queryLatest(
          getState().mEntityInfo.getEntity_id(),
          new WeakReference<HttpDataManager.HttpCallback>(this));
    } else {
      promotionDataManager.queryLatest(
          getState().mEntityDetailInfo.mEntityId,
          new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * Issues queryProduct for the entity. onResult's productQueryTag branch reads a
   * BookingProductListResponse into wnProductDates and re-renders the category sections.
   */
  private void loadProductDates() {
    if (getState().mEntityInfo != null) {
      promotionDataManager.queryProduct(getState().mEntityInfo.getEntity_id(), new WeakReference<>(this));
    } else {
      promotionDataManager.queryProduct(getState().mEntityDetailInfo.mEntityId, new WeakReference<>(this));
    }
  }

  /**
   * Issues queryBookService for the entity. onResult's bookServiceQueryTag branch stores the
   * ProductListResponse products as wnReservations.
   */
  private void loadCoupons() {
    if (getState().mEntityInfo != null) {
      promotionDataManager.queryBookService(
          getState().mEntityInfo.getEntity_id(),
          new WeakReference<HttpDataManager.HttpCallback>(this));
    } else {
      promotionDataManager.queryBookService(
          getState().mEntityDetailInfo.mEntityId,
          new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * Issues queryCoupon for the entity. onResult's couponQueryTag branch stores the
   * CouponListResponse coupons as vouchersList.
   */
  private void loadReservations() {
    if (getState().mEntityInfo != null) {
      promotionDataManager.queryCoupon(
          getState().mEntityInfo.getEntity_id(),
          new WeakReference<HttpDataManager.HttpCallback>(this));
    } else {
      promotionDataManager.queryCoupon(
          getState().mEntityDetailInfo.mEntityId,
          new WeakReference<HttpDataManager.HttpCallback>(this));
    }
  }

  /**
   * Outside preview, a fresh start or a missing cached piece triggers a query; on re-creation with
   * cached data the section is rendered straight from state. After each branch the matching panel
   * is hidden. A later reply through onResult calls the update method that can show it again.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (!previewMode) {
      // The entity query here uses the MerchantEntity2 id. It runs only when no detail is stored,
      // and then onCreate has set mEntityInfo.
      if (savedInstanceState == null && getState().mEntityDetailInfo == null) {
        followManager.queryEntityById(getState().mEntityInfo.getEntity_id(),
            new WeakReference<HttpDataManager.HttpCallback>(this));
      } else {
        updateReviewSection();
      }
      if (savedInstanceState == null || getState().mPublicMessages == null) {
        loadLatestCategory();
      } else {
        updateLatestSection();
      }
      publicMessagePanel.setVisibility(View.GONE);
      if (savedInstanceState == null || getState().wnProductDates == null) {
        loadProductDates();
      } else {
        updateCategorySections();
      }
      bookingSlidePanel.setVisibility(View.GONE);

      if (savedInstanceState == null || getState().wnReservations == null) {
        loadCoupons();
      } else {
        updateCategorySections();
      }
      bookServiceSlidePanel.setVisibility(View.GONE);
      if (savedInstanceState == null || getState().wnProductDates == null) {
        loadReservations();
      } else {
        updateCouponSection();
      }

      couponPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Refreshes the header text only for the MerchantEntity2 form. When a tag-3 event has set
   * mNeedRefreshEntityInfo, it also rebuilds the map arguments from the entity and applies them.
   * The flag is cleared first, so each event causes one reapply.
   */
  private void refreshEntityHeader() {
    if (getState().mEntityInfo != null) {
      shopTitle.setText(getState().mEntityInfo.getEntity_name());
      shopIntro.setText(getState().mEntityInfo.getEntity_desc());
      addressText.setText(getState().mEntityInfo.getEntity_address());
      businessHours.setText(getState().mEntityInfo.getEntity_hours());
      phoneNumber.setText(getState().mEntityInfo.getEntity_phone_no());
      if (getState().mNeedRefreshEntityInfo) {
        getState().mNeedRefreshEntityInfo = false;
        Bundle bundle = new Bundle();
        bundle.putBoolean("previewMode", previewMode);

        bundle.putDouble("lat", getState().mEntityInfo.getLat());
        bundle.putDouble("lng", getState().mEntityInfo.getLng());
        bundle.putString("city", getState().mEntityInfo.getEntity_city());
        bundle.putString("address", getState().mEntityInfo.getEntity_address());
        bundle.putBoolean("mark", true);
        bundle.putInt("mark_drawable", R.drawable.ic_bubble_shop);
        bundle.putBoolean("picking_location", false);
        bundle.putBoolean("header", false);
        if (!previewMode) {
          bundle.putBoolean("show_current_position", true);
        }
        bundle.putString("country", getState().mEntityInfo.getEntity_country());
        applyArguments(bundle);
      }
    }
  }

  private void setLatestPageIndex(int pageIndex) {
    this.latestPageIndex = pageIndex;
  }

  public void setBookingPageIndex(int pageIndex) {
    this.bookingPageIndex = pageIndex;
  }

  public void setBookServicePageIndex(int pageIndex) {
    this.bookServicePageIndex = pageIndex;
  }

  public void setCouponPageIndex(int pageIndex) {
    this.couponPageIndex = pageIndex;
  }

  /**
   * Shows the latest pager only outside preview and when at least one category exists. Each call
   * builds a new LatestAdapter on the activity's fragment manager and rebinds the pager and
   * indicator. In every other case the placeholder panel shows an add image, or a neutral
   * placeholder in test mode.
   */
  private void updateLatestSection() {
    if (!previewMode &&
        (getState().wnLatestCategory != null && getState().wnLatestCategory.size() > 0)) {
      emptyPublicMessagePanel.setVisibility(View.GONE);
      publicMessagePanel.setVisibility(View.VISIBLE);
      if (getState().wnLatestCategory != null) {
        latestAdapter =
            new LatestAdapter(activity.getSupportFragmentManager(), getState().wnLatestCategory);
        publicMessagePager =
            (ViewPager) publicMessagePanel.findViewById(R.id.public_message_pager);
        publicMessagePager.setAdapter(latestAdapter);
        latestAdapter.notifyDataSetChanged();
        publicMessagePager.setClipChildren(false);
        publicMessageIndicator =
            (IconPageIndicator) publicMessagePanel.findViewById(R.id.public_message_indicator);
        publicMessageIndicator.setViewPager(publicMessagePager);
        publicMessageIndicator.notifyDataSetChanged();
        publicMessageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int i, float v, int i1) {
          }

          @Override
          public void onPageSelected(int i) {
            setLatestPageIndex(i);
          }

          @Override
          public void onPageScrollStateChanged(int i) {
          }
        });
        // With zero or one page there is nothing to switch between, so the indicator is hidden.
        if (getState().wnLatestCategory.size() <= 1) {
          publicMessageIndicator.setVisibility(View.GONE);
        } else {
          publicMessageIndicator.setVisibility(View.VISIBLE);
        }
      }
    } else {
      emptyPublicMessagePanel.setVisibility(View.VISIBLE);
      publicMessagePanel.setVisibility(View.GONE);
      if (WNBaseApplication.getInstance().isTestMode()) {
        publicMessageImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_placeholder));
      } else {
        publicMessageImage.setImageDrawable(getResources().getDrawable(R.drawable.image_add_btn));
      }
      publicMessageTitle.setText(null);
      publicMessageContent.setText(getString(R.string.public_message_empty));
      if (!WNBaseApplication.getInstance().isTestMode()) {
        // The click handler is attached only outside test mode. Once attached it stays on the
        // view, so it checks test mode and preview again before opening the message list with the
        // create menu enabled.
        emptyPublicMessagePanel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (WNBaseApplication.getInstance().isTestMode() || previewMode) {
              return;
            }
            if (!AppState.getInstance().hasLogined()) {
              ((BaseActivity) getActivity())
                  .requestLogin(new Callback() {
                    @Override
                    public void onAction() {
                      Intent intent =
                          new Intent(getActivity(), PublicMessageListActivity.class);
                      if (getState().mEntityInfo != null) {
                        intent.putExtra("entity_id",
                            getState().mEntityInfo.getEntity_id());
                      } else {
                        intent.putExtra("entity_id",
                            getState().mEntityDetailInfo.mEntityId);
                      }
                      intent.putExtra("show_create_menu", true);
                      startActivity(intent);
                    }
                  });
            } else {
              Intent intent = new Intent(getActivity(), PublicMessageListActivity.class);
              if (getState().mEntityInfo != null) {
                intent.putExtra("entity_id",
                    getState().mEntityInfo.getEntity_id());
              } else {
                intent.putExtra("entity_id",
                    getState().mEntityDetailInfo.mEntityId);
              }
              intent.putExtra("show_create_menu", true);
              startActivity(intent);
            }
          }
        });
      }
    }
  }

  /**
   * Builds a fresh BookProductAdapter on the child fragment manager from wnProductDates whenever
   * the list is non-empty. A null or empty list hides both booking panels. The book-service panel
   * is always hidden first.
   */
  private void updateBookingSection() {
    bookServicePanel.setVisibility(View.GONE);
    if (getState().wnProductDates != null && getState().wnProductDates.size() > 0) {
      bookingSlidePanel.setVisibility(View.VISIBLE);
      bookingPanel.setVisibility(View.VISIBLE);
      bookProductAdapter =
          new BookProductAdapter(getChildFragmentManager(), getState().wnProductDates);
      bookingPager =
          (ViewPager) bookingSlidePanel.findViewById(R.id.booking_view_pager);
      bookingPager.setAdapter(bookProductAdapter);
      bookProductAdapter.notifyDataSetChanged();
      bookingPager.setClipChildren(false);
      bookingIndicator =
          (IconPageIndicator) bookingSlidePanel.findViewById(R.id.booking_indicator);
      bookingIndicator.setViewPager(bookingPager);
      bookingIndicator.notifyDataSetChanged();
      bookingIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
          setBookingPageIndex(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
      });
      // A single page hides the indicator, as in the latest section.
      if (getState().wnProductDates.size() <= 1) {
        bookingIndicator.setVisibility(View.GONE);
      } else {
        bookingIndicator.setVisibility(View.VISIBLE);
      }
    } else {
      bookingPanel.setVisibility(View.GONE);
      bookingSlidePanel.setVisibility(View.GONE);
    }
  }

  /**
   * Mirrors updateBookingSection for the wnReservations array. It shows the book-service panel
   * first and hides it again when the array is null or empty.
   */
  private void updateBookServiceSection() {
    bookingPanel.setVisibility(View.GONE);
    bookServicePanel.setVisibility(View.VISIBLE);
    if (getState().wnReservations != null && getState().wnReservations.length > 0) {
      bookServiceSlidePanel.setVisibility(View.VISIBLE);
      bookingProductAdapter = new BookingProductAdapter(getChildFragmentManager(),
          getState().wnReservations);
      bookServicePager =
          (ViewPager) bookServiceSlidePanel.findViewById(R.id.book_service_pager);
      bookServicePager.setAdapter(bookingProductAdapter);
      bookingProductAdapter.notifyDataSetChanged();
      bookServicePager.setClipChildren(false);
      bookServiceIndicator =
          (IconPageIndicator) bookServiceSlidePanel.findViewById(R.id.book_service_indicator);
      bookServiceIndicator.setViewPager(bookServicePager);
      bookServiceIndicator.notifyDataSetChanged();
      bookServiceIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
          setBookServicePageIndex(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
      });
      if (getState().wnReservations.length <= 1) {
        bookServiceIndicator.setVisibility(View.GONE);
      } else {
        bookServiceIndicator.setVisibility(View.VISIBLE);
      }
    } else {
      bookServicePanel.setVisibility(View.GONE);
      bookServiceSlidePanel.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the coupon pager from vouchersList when it holds at least one coupon. The pager and
   * indicator are looked up inside couponPanel rather than inside the slide panel.
   */
  private void updateCouponSection() {
    if (getState().vouchersList != null && getState().vouchersList.length > 0) {
      couponPanel.setVisibility(View.VISIBLE);
      couponSlidePanel.setVisibility(View.VISIBLE);
      couponAdapter = new CouponAdapter(
          getChildFragmentManager(), getState().vouchersList);
      couponPager = (ViewPager) couponPanel.findViewById(R.id.coupon_view_pager);
      couponPager.setAdapter(couponAdapter);
      couponAdapter.notifyDataSetChanged();
      couponPager.setClipChildren(false);
      couponIndicator =
          (IconPageIndicator) couponPanel.findViewById(R.id.coupon_indicator);
      couponIndicator.setViewPager(couponPager);
      couponIndicator.notifyDataSetChanged();
      couponIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
          setCouponPageIndex(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
      });
      if (getState().vouchersList.length <= 1) {
        couponIndicator.setVisibility(View.GONE);
      } else {
        couponIndicator.setVisibility(View.VISIBLE);
      }
    } else {
      couponSlidePanel.setVisibility(View.GONE);
      couponPanel.setVisibility(View.GONE);
    }
  }

  /**
   * In test mode the detail id is used and the activity starts the screen. Otherwise the
   * MerchantEntity2 id is used, or, when only an EntityDetail is present, the id of AppState's own
   * entity. The three open*List methods below follow the same pattern.
   */
  private void openSecKillList() {
    Intent intent = new Intent(getActivity(), MerchantSecKillCommodityActivity.class);
    if (WNBaseApplication.getInstance().isTestMode()) {
      intent.putExtra("entity_id", getState().mEntityDetailInfo.mEntityId);
      getActivity().startActivity(intent);
    } else {
      if (getState().mEntityInfo != null) {
        intent.putExtra("entity_id",
            getState().mEntityInfo.getEntity_id());
      } else {
        intent.putExtra("entity_id",
            AppState.getInstance().getEntity().getEntity_id());
      }
      startActivity(intent);
    }
  }

  private void openBookList() {
    Intent intent = new Intent(getActivity(), MerchantBookListActivity.class);
    if (WNBaseApplication.getInstance().isTestMode()) {
      intent.putExtra("entity_id", getState().mEntityDetailInfo.mEntityId);
      getActivity().startActivity(intent);
    } else {
      if (getState().mEntityInfo != null) {
        intent.putExtra("entity_id",
            getState().mEntityInfo.getEntity_id());
      } else {
        intent.putExtra("entity_id",
            AppState.getInstance().getEntity().getEntity_id());
      }
      startActivity(intent);
    }
  }

  private void openReservationList() {
    Intent intent =
        new Intent(getActivity(), MerchantReservationListActivity.class);
    if (WNBaseApplication.getInstance().isTestMode()) {
      intent.putExtra("entity_id", getState().mEntityDetailInfo.mEntityId);
      getActivity().startActivity(intent);
    } else {
      if (getState().mEntityInfo != null) {
        intent.putExtra("entity_id",
            getState().mEntityInfo.getEntity_id());
      } else {
        intent.putExtra("entity_id",
            AppState.getInstance().getEntity().getEntity_id());
      }
      startActivity(intent);
    }
  }

  private void openVoucherList() {
    Intent intent =
        new Intent(getActivity(), MerchantVouchersListActivity.class);
    if (WNBaseApplication.getInstance().isTestMode()) {
      intent.putExtra("entity_id", getState().mEntityDetailInfo.mEntityId);
      getActivity().startActivity(intent);
    } else {
      if (getState().mEntityInfo != null) {
        intent.putExtra("entity_id",
            getState().mEntityInfo.getEntity_id());
      } else {
        intent.putExtra("entity_id",
            AppState.getInstance().getEntity().getEntity_id());
      }
      startActivity(intent);
    }
  }

  /**
   * Hidden in preview or when no detail is loaded. Otherwise it recomputes the average as in
   * updateReviewSection, shows the comment count and, when present, the last comment's author,
   * text and relative date.
   */
  private void updateCommentSection() {
    if (getState().mEntityDetailInfo == null || previewMode) {
      commentSection.setVisibility(View.GONE);
      return;
    }

    double avgAvgCommentStar = 0.0;
    if (getState().mEntityDetailInfo.mCommentCount > 0) {
      avgAvgCommentStar =
          (double) getState().mEntityDetailInfo.mTotalCommentStars /
              getState().mEntityDetailInfo.mCommentCount;
    }
    scoreText.setText(avgAvgCommentStar + "");
    showStars(avgAvgCommentStar, lastCommentStarViews);
    ViewBackgroundUtil.setText(commentSection, R.id.comment_count, getState().mEntityDetailInfo.mCommentCount + "");
    if (getState().mEntityDetailInfo.lastTradeComment == null) {
      lastCommentPanel.setVisibility(View.GONE);
    } else {
      TradeComment lastTradeComment = getState().mEntityDetailInfo.lastTradeComment;
      lastCommentPanel.setVisibility(View.VISIBLE);
      ViewBackgroundUtil.setText(lastCommentPanel, R.id.last_comment_user_name, lastTradeComment.commentUserName);
      ViewBackgroundUtil.setText(lastCommentPanel, R.id.last_comment_content, lastTradeComment.commentContent);
      String prettyTimeFormat = prettyTime.format(lastTradeComment.createDate);
      ViewBackgroundUtil.setText(lastCommentPanel, R.id.last_comment_create_date, prettyTimeFormat);
      // Redraws the last-comment stars from the integer commentStar, overwriting the average drawn
      // just above. Example: 3 gives full, full, full, empty, empty.
      for (int i = 0; i < 5; i++) {
        if (i < lastTradeComment.commentStar) {
          lastCommentStarViews[i].setImageResource(R.drawable.ic_star_full);
          if (i < lastTradeComment.commentStar) {
            lastCommentStarViews[i].setImageResource(R.drawable.ic_star_full);
          } else {
            lastCommentStarViews[i].setImageResource(R.drawable.ic_star_half);
          }
        } else {
          lastCommentStarViews[i].setImageResource(R.drawable.ic_star_empty);
        }
      }
    }
  }

  /**
   * Binds the pager and indicator only when the carousel has at least one image, so an empty pager
   * is never attached to the indicator.
   */
  private void updateShopImageCarousel() {
    if (carouselAdapter == null || carouselAdapter.getCount() <= 0) {
      return;
    }
    entityImagesPager.setAdapter(carouselAdapter);
    entityImagesIndicator.setViewPager(entityImagesPager);
  }

  /**
   * The see-all count comes from the commodity images, while the list rows come from the spot
   * products. The list height is fitted last, after the adapter is set, so every row is measured.
   */
  private void updateCommoditySection() {
    int commodityCount = 0;
    if (getState().mEntityInfo != null && getState().mEntityInfo.getCommodityImages()
        .size() > 0) {
      commodityCount = getState().mEntityInfo.getCommodityImages().size();
    } else if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getCommodityImages().size() > 0) {
      commodityCount =
          getState().mEntityDetailInfo.getCommodityImages().size();
    }
    seeAllCommodity.setText(getString(R.string.see_all, commodityCount));
    seeAllCommodity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openCommodityList();
      }
    });
    commodityList.setAdapter(commodityAdapter);
    commodityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> adapterView,
                              final View view,
                              final int i,
                              final long l) {
        // In test mode a tap opens the product detail. The product id string of the tapped spot
        // product is parsed as a long, so a non-numeric id throws NumberFormatException. Outside
        // test mode a tap opens the full list instead.
        if (WNBaseApplication.getInstance().isTestMode()) {
          Intent intent =
              new Intent(getActivity(), CashProductDetailsActivity.class);
          intent.putExtra("product_id",
              Long.parseLong(getState().mEntityInfo != null ? getState().mEntityInfo.spot_products[i].getProduct_id()
                  : getState().mEntityDetailInfo.getSpot_products().get(i).getProduct_id()));
          startActivity(intent);
        } else {
          openCommodityList();
        }
      }
    });
    // The add icon is hidden in both modes. Its click handler is still attached outside preview.
    if (WNBaseApplication.getInstance().isTestMode()) {
      commodityAddIcon.setVisibility(View.GONE);
    } else {
      commodityAddIcon.setVisibility(View.GONE);
    }
    if (!previewMode) {
      commodityAddIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openCommodityList();
        }
      });
    }
    fitListViewHeight(commodityList);
  }

  /**
   * Passes a local thumbnail path when one exists, otherwise the absolute URL of the normal image,
   * with the index, description, price and whether to show the price. Outside test mode it starts
   * for result code 500 only when mEntityInfo has shop images, so mEntityInfo must be set there.
   */
  private void openImageDetail(CommodityImage image, int position, boolean isCommodityImage) {
    String previewFilePath = image.getThumbImageLocalFilePath();
    String url = image.getImg_normal();
    Intent intent =
        new Intent(getActivity(), ImageDetailEditingActivity.class);
    if (!StringUtils.isEmpty(previewFilePath)) {
      intent.putExtra("ImagePath", previewFilePath);
    } else {
      intent.putExtra("ImagePath", ImageUrls.toAbsoluteUrl(url));
    }
    intent.putExtra("ImageIndex", position);
    intent.putExtra("allowEdit", !WNBaseApplication.getInstance().isTestMode());
    intent.putExtra("imageDescription", image.getImg_desc());
    intent.putExtra("price", image.getPrice());
    intent.putExtra("showPrice", isCommodityImage);
    if (WNBaseApplication.getInstance().isTestMode()) {
      startActivity(intent);
    } else if (getState().mEntityInfo.getShopImages() != null
        && getState().mEntityInfo.getShopImages().size() != 0) {
      // The request is started on the hosting activity, so this fragment's onActivityResult sees
      // the reply only if the activity passes it on.
      getActivity().startActivityForResult(intent, 500);
    }
  }

  /**
   * A non-null list always takes the first branch. It replaces the contents of the MerchantEntity2
   * image list and of AppState's entity list in place, and sets the list on the detail. The count
   * label is updated, and the commodity adapter is rebuilt from the spot products and re-fitted.
   */
  private void updateCommodityImages(ArrayList<CommodityImage> commodityImages) {
    int commodityImageCount = 0;
    if (commodityImages != null && commodityImages.size() >= 0) {
      commodityImageCount = commodityImages.size();
      if (getState().mEntityInfo != null) {
        ArrayList<CommodityImage> images = getState().mEntityInfo.getCommodityImages();
        images.clear();
        images.addAll(commodityImages);
        if (AppState.getInstance().getEntity() != null) {
          AppState.getInstance().getEntity().getCommodityImages().clear();
          AppState.getInstance().getEntity().getCommodityImages().addAll(commodityImages);
        }
      }
      if (getState().mEntityDetailInfo != null) {
        getState().mEntityDetailInfo.setCommodityImages(commodityImages);
      }
    } else {
      if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getCommodityImages().size() >= 0) {
        commodityImageCount = getState().mEntityDetailInfo.getCommodityImages().size();
      }
    }
    seeAllCommodity.setText(getString(R.string.see_all,
        commodityImageCount));
    if (getState().mEntityInfo != null) {
      commodityAdapter =
          new CashCommodityAdapter(activity, getState().mEntityInfo.spot_products, 3);
    } else {
      commodityAdapter = new CashCommodityAdapter(activity,
          getState().mEntityDetailInfo.getSpot_products(), 3);
    }
    commodityList.setAdapter(commodityAdapter);
    commodityAdapter.notifyDataSetChanged();
    fitListViewHeight(commodityList);
  }

  /**
   * Outside test mode the list is started for result code 400, the same code the image gallery
   * uses. onActivityResult tells the two apart by which extra comes back.
   */
  private void openCommodityList() {
    Intent intent =
        new Intent(getActivity(), CashCommodityListActivity.class);
    if (WNBaseApplication.getInstance().isTestMode()) {
      intent.putExtra("entity_id", (getState().mEntityDetailInfo.mEntityId));
      getActivity().startActivity(intent);
    } else {
      if (getState().mEntityInfo != null) {
        intent.putExtra("entity_id",
            getState().mEntityInfo.getEntity_id());
      } else {
        intent.putExtra("entity_id",
            AppState.getInstance().getEntity().getEntity_id());
      }
      getActivity().startActivityForResult(intent, 400);
    }
  }


  /**
   * Only RESULT_OK replies are handled. Code 400 carries either an updated entity from the gallery
   * or a commodity list. Code 500 comes from the image detail screen and either deletes an image
   * or changes its description.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
        ArrayList<CommodityImage> commodityImages;
        MerchantEntity2 newEntity =
            (MerchantEntity2) data.getSerializableExtra("entity_argument");
        // An entity_argument extra means the shop images changed. They are copied into whichever
        // state forms exist, redrawn in the carousel and photo grid, stored in AppState for the
        // MerchantEntity2 form and sent to the server.
        if (newEntity != null) {
          if (getState().mEntityInfo != null) {
            getState().mEntityInfo.setShopImages(newEntity.getShopImages());
          }
          if (getState().mEntityDetailInfo != null) {
            getState().mEntityDetailInfo.setShopImages(newEntity);
          }
          // setItems alone does not make the ViewPager rebuild its pages, so the adapter and
          // indicator are attached again.
          carouselAdapter.setItems(newEntity.getShopImages());
          entityImagesPager.setAdapter(carouselAdapter);
          entityImagesIndicator.setViewPager(entityImagesPager);
          updateShopImages(newEntity);
          if (followManager == null) {
            followManager = new EntityManager(getLifecycleHelper());
          }
          if (getState().mEntityInfo != null) {
            AppState.getInstance().setEntity(newEntity);
          }
          followManager.updateEntity(newEntity,
              new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
          // Without an entity extra, the reply is read as a commodity image list. A missing list
          // leaves the screen unchanged.
          commodityImages =
              (ArrayList<CommodityImage>) data.getSerializableExtra("commodity_list");
          if (commodityImages != null) {
            updateCommodityImages(commodityImages);
            if (getState().mEntityInfo != null) {
              AppState.getInstance().setEntityCommodityImages(commodityImages);
            }
          }
        }
      } else if (requestCode == 500 &&
          resultCode == Activity.RESULT_OK) {
        int action = data.getIntExtra("ImageAction", 0);
        boolean isCommodityImage = data.getBooleanExtra("showPrice", false);
        int position = data.getIntExtra("ImageIndex", 0);
        // ImageAction defaults to 0, so a reply without that extra is also handled as a delete.
        // showPrice, as set when the screen was opened, says whether position indexes the
        // commodity or the shop images.
        if (action == 0) {
          if (isCommodityImage) {
            MerchantEntity2 newEntity;
            if (getState().mEntityInfo != null) {
              getState().mEntityInfo.removeCommodityImage(position);
              newEntity = getState().mEntityInfo;
              if (getState().mEntityDetailInfo != null) {
                getState().mEntityDetailInfo.removeCommodityImage(position);
              }
            } else {
              getState().mEntityDetailInfo.removeCommodityImage(position);
              // With only the detail form present, a minimal MerchantEntity2 carrying just the id
              // and the image list is built for the server update.
              newEntity = new MerchantEntity2();
              newEntity.setEntity_id(getState().mEntityDetailInfo.mEntityId);
              newEntity.setCommodityImages(getState().mEntityDetailInfo.getCommodityImages());
            }
            commodityAdapter.removeItem(position);
            commodityAdapter.notifyDataSetChanged();
            saveEntityInfo(newEntity);
          } else {
            MerchantEntity2 newEntity;
            if (getState().mEntityInfo != null) {
              getState().mEntityInfo.removeShopImage(position);
              newEntity = getState().mEntityInfo;
              if (getState().mEntityDetailInfo != null) {
                getState().mEntityDetailInfo.removeShopImage(position);
              }
            } else {
              getState().mEntityDetailInfo.removeShopImage(position);
              newEntity = new MerchantEntity2();
              newEntity.setEntity_id(getState().mEntityDetailInfo.mEntityId);
              newEntity.setCommodityImages(getState().mEntityDetailInfo.getShopImages());
            }
            carouselAdapter.notifyDataSetChanged();
            shopPhotoAdapter.notifyDataSetChanged();
            saveEntityInfo(newEntity);
          }
        } else {
          // Any other action stores the edited description on the shop image at position, in each
          // form that has shop images. The carousel is then reattached so the change shows.
          String imageDescription = data.getStringExtra("imageDescription");
          if (getState().mEntityInfo != null && getState().mEntityInfo.getShopImages().size() > 0) {
            getState().mEntityInfo.getShopImages()
                .get(position).setImg_desc(imageDescription);
          }
          if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getShopImages().size() > 0) {
            getState().mEntityDetailInfo
                .getShopImages().get(position).setImg_desc(imageDescription);
          }
          entityImagesPager.setAdapter(carouselAdapter);
          entityImagesIndicator.setViewPager(entityImagesPager);
          shopPhotoAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Counts the shop photos from the first form that has any, sets the see-all label and binds the
   * grid. A tap opens the slideshow in test mode and the editable image detail otherwise.
   */
  private void updateShopPhotoSection() {
    int shopPhotoCount = 0;
    if (getState().mEntityInfo != null &&
        getState().mEntityInfo.getShopImages().size() > 0) {
      shopPhotoCount = getState().mEntityInfo.getShopImages().size();
    } else if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getShopImages().size() > 0) {
      shopPhotoCount = getState().mEntityDetailInfo.getShopImages().size();
    }
    if (WNBaseApplication.getInstance().isTestMode()) {
      shopPhotoAddIcon.setVisibility(View.GONE);
    } else {
      shopPhotoAddIcon.setVisibility(View.GONE);
    }
    if (!previewMode) {
      shopPhotoAddIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openImageGallery();
        }
      });
    }
    seeAllShopPhotos.setText(getString(R.string.see_all,
        shopPhotoCount));
    seeAllShopPhotos.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openImageGallery();
      }
    });
    shopPhotoGrid.setAdapter(shopPhotoAdapter);
    shopPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView,
                              View view,
                              int i,
                              long l) {
        if (WNBaseApplication.getInstance().isTestMode()) {
          openSlideShow(i);
        } else {
          // The image comes from the first form with a non-empty shop list. If both are empty it
          // stays null and openImageDetail would fail reading it, so this relies on the grid
          // showing at least one image.
          CommodityImage commodityImage = null;
          if (getState().mEntityInfo != null
              && getState().mEntityInfo.getShopImages().size() > 0) {
            commodityImage = getState().mEntityInfo.getShopImages().get(i);
          } else if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getShopImages().size() > 0) {
            commodityImage = getState().mEntityDetailInfo.getShopImages().get(i);
          }
          openImageDetail(commodityImage, i, false);
        }
      }
    });
  }

  private ArrayList<String> buildShopImagePaths() {
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<CommodityImage> commodityImages = null;
    if (getState().mEntityInfo != null && getState().mEntityInfo.getShopImages().size() > 0) {
      commodityImages = getState().mEntityInfo.getShopImages();
    } else if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getShopImages().size() > 0) {
      commodityImages = getState().mEntityDetailInfo.getShopImages();
    }
    for (int i = 0; i < commodityImages.size(); i++) {
      if (!TextUtils.isEmpty(commodityImages.get(i).getImageLocalFilePath())) {
        String key = commodityImages.get(i).getImageLocalFilePath();
        if (!key.startsWith("file://")) {
          key = "file://" + key;
        }
        imageUrls.add(i, key);
      } else {
        imageUrls.add(i,
            ImageUrls.toAbsoluteUrl(commodityImages.get(i).getImg_normal()));
      }
    }
    return imageUrls;
  }

  /**
   * Descriptions are collected in the same order as buildShopImagePaths, so the slideshow can pair
   * them by index.
   */
  private ArrayList<String> buildShopImageDescriptions() {
    ArrayList<CommodityImage> commodityImages = null;
    if (getState().mEntityInfo != null && getState().mEntityInfo.getShopImages().size() > 0) {
      commodityImages = getState().mEntityInfo.getShopImages();
    } else if (getState().mEntityDetailInfo != null
        && getState().mEntityDetailInfo.getShopImages().size() > 0) {
      commodityImages = getState().mEntityDetailInfo.getShopImages();
    }
    ArrayList<String> imageDescriptions = new ArrayList<>();
    for (int i = 0; i < commodityImages.size(); i++) {
      imageDescriptions.add(i, commodityImages.get(i).getImg_desc());
    }
    return imageDescriptions;
  }

  /**
   * Sends the image paths, descriptions and start position to the slideshow screen; both lists
   * come from the same image source.
   */
  private void openSlideShow(int currentPosition) {
    Intent intent = new Intent(getActivity(), SlideShowActivity.class);
    intent.putExtra("images", buildShopImagePaths());
    intent.putExtra("currentPosition", currentPosition);
    intent.putExtra("title",
        getResources().getString(R.string.shop_pictures));
    intent.putExtra("imagesDesc", buildShopImageDescriptions());
    startActivity(intent);
  }

  /**
   * Copies a non-empty image list from the returned entity into state, AppState's entity and the
   * detail. It then rebuilds the photo grid adapter and notifies the carousel. An empty returned
   * list leaves the state as it is and shows the detail's count.
   */
  private void updateShopImages(MerchantEntity2 entity) {
    int shopPhotoCount = 0;
    if (entity != null && entity.getShopImages().size() > 0) {
      shopPhotoCount = entity.getShopImages().size();
      if (getState().mEntityInfo != null) {
        getState().mEntityInfo.setShopImages(entity.getShopImages());
        if (AppState.getInstance().getEntity() != null) {
          AppState.getInstance().getEntity().setShopImages(entity.getShopImages());
        }
      }
      if (getState().mEntityDetailInfo != null) {
        getState().mEntityDetailInfo.setShopImages(entity);
      }
    } else if (getState().mEntityDetailInfo != null && getState().mEntityDetailInfo.getShopImages().size() > 0) {
      shopPhotoCount = getState().mEntityDetailInfo.getShopImages().size();
    }
    seeAllShopPhotos.setText(getString(R.string.see_all,
        shopPhotoCount));
    if (getState().mEntityInfo != null) {
      Log.d("EntityInfoFragment", "Shop image count "
          + getState().mEntityInfo.getShopImages().size());
      shopPhotoAdapter =
          new ShopImageAdapter(activity,
              getState().mEntityInfo.getShopImages(),
              3);
    } else {
      shopPhotoAdapter =
          new ShopImageAdapter(activity,
              getState().mEntityDetailInfo.getShopImages(),
              3);
    }
    shopPhotoGrid.setAdapter(shopPhotoAdapter);
    carouselAdapter.notifyDataSetChanged();
  }

  /**
   * Builds the entity handed to the gallery. Outside test mode it deep-clones the MerchantEntity2,
   * or AppState's entity when one is logged in, and then attaches the current images. In test mode
   * it assembles a MerchantEntity2 from the detail fields. The gallery replies with code 400 and
   * an entity_argument extra.
   */
  private void openImageGallery() {
    MerchantEntity2 entity;
    boolean editAllowed = !WNBaseApplication.getInstance().isTestMode() && !previewMode;
    EntityDetail entityDetail = getState().mEntityDetailInfo;
    if (!WNBaseApplication.getInstance().isTestMode()) {
      if (AppState.getInstance().getEntity() == null) {
        entity = getState().mEntityInfo.deepClone();
        entity.setCommodityImages(getState().mEntityInfo.getCommodityImages());
        entity.setShopImages(getState().mEntityInfo.getShopImages());
      } else {
        // This branch takes its images from mEntityDetailInfo, so the detail must already be
        // loaded.
        entity = AppState.getInstance().getEntity().deepClone();
        entity.setCommodityImages(entityDetail.getCommodityImages());
        entity.setShopImages(entityDetail.getShopImages());
      }
    } else {
      entity = new MerchantEntity2();
      entity.setEntity_id(entityDetail.mEntityId);
      entity.setCommodityImages(entityDetail.getCommodityImages());
      entity.setShopImages(entityDetail.getShopImages());
      entity.setEntity_account_id(entityDetail.mAccountId);
      entity.setEntity_address(entityDetail.getEntity_address());
      entity.setEntity_baseinfo_version_no(entityDetail.mEntityVersion);
      entity.setEntity_category(entityDetail.mEntityCategory);
      entity.setEntity_city(entityDetail.getEntity_city());
      entity.setEntity_desc(entityDetail.mEntityDescription);
      entity.setEntity_distance("");
      entity.setEntity_hours(entityDetail.mEntityBusinessHour);
      entity.setEntity_is_fixed(1);
      entity.setCommodityImages(entityDetail.getCommodityImages());
      entity.setShopImages(entityDetail.getShopImages());
    }
    Intent intent =
        new Intent(activity, ImageGalleryActivity.class);
    intent.putExtra("title_argument",
        getString(R.string.shop_pictures));
    intent.putExtra("type_argument", 0);
    intent.putExtra("edit_argument", editAllowed);
    intent.putExtra("entity_argument", entity);
    getActivity().startActivityForResult(intent, 400);
  }

  /**
   * Shows the loading overlay for any request, but only while attached, since the view may already
   * be gone.
   */
  @Override
  public void onStart(String tag) {
    if (isAttached()) {
      Log.d("EntityInfoFragment", "didStartRequest " + tag);
      stateView.setState(StateView.ViewState.STATE_LOADING);
    }
  }

  /**
   * Every reply first clears the overlay. Two independent checks follow: an update reply triggers
   * a fresh entity query, and the tag is then matched against the entity-query tag or the chain of
   * query and follow tags below.
   */
  @Override
  public void onResult(String requestManager,
                       Boolean success,
                       String msg,
                       Object result) {
    if (isAttached()) {
      stateView.setState(StateView.ViewState.STATE_NULL);
      // An update reply, whether it succeeded or not, leads to a new query by the MerchantEntity2
      // id, so the screen then shows the server's copy.
      if (requestManager.equalsIgnoreCase(EntityManager.selectUpdateTag)) {
        if (followManager == null) {
          followManager = new EntityManager(getLifecycleHelper());
        }
        followManager.queryEntityById(getState().mEntityInfo.getEntity_id(),
            new WeakReference<HttpDataManager.HttpCallback>(this));
      }
      Log.d("EntityInfoFragment", "didFinish " + requestManager + result);
      if (requestManager.equalsIgnoreCase(EntityManager.queryWithIdTag)) {
        if (!success) {
          showToast(getString(R.string.load_entity_failure));
        } else {
          // The fetched detail replaces the stored one, and each section that reads it is redrawn,
          // including the spot products in the commodity list.
          getState().mEntityDetailInfo = (EntityDetail) result;
          updateFollowButton();
          updateReviewSection();
          updateCommentSection();
          updateShopImageCarousel();
          updateLatestSection();
          getActivity().setTitle(getState().mEntityDetailInfo.mEntityName);
          if (commodityAdapter != null) {
            commodityAdapter.replaceItems(getState().mEntityDetailInfo.getSpot_products());
            commodityAdapter.notifyDataSetChanged();
          }
        }
      } else {
        // On failure this returns at once; the tag cannot match any later branch, so nothing is
        // skipped.
        if (requestManager.equalsIgnoreCase(QueryManager.seckillQueryTag)) {
          if (!success) {
            showToast(getString(R.string.load_entity_failure));
            return;
          }
          LatestMessagesResponse latestMessagesResponse = (LatestMessagesResponse) result;
          getState().wnLatestCategory = latestMessagesResponse.wnLatestCategory;
          updateLatestSection();
        }
        if (requestManager.equalsIgnoreCase(QueryManager.productQueryTag)) {
          if (!success) {
            showToast(getString(R.string.get_booking_failure));
          } else {
            BookingProductListResponse bookingListResponse = (BookingProductListResponse) result;
            getState().wnProductDates = bookingListResponse.wnProductDateArrayList;
            System.out.print(getState().wnProductDates);
            updateCategorySections();
          }
        } else if (requestManager.equalsIgnoreCase(QueryManager.bookServiceQueryTag)) {
          if (!success) {
            showToast(getString(R.string.get_booking_failure));
          } else {
            ProductListResponse productListResponse = (ProductListResponse) result;
            getState().wnReservations = productListResponse.product;
            updateCategorySections();
          }
        } else if (requestManager.equalsIgnoreCase(QueryManager.couponQueryTag)) {
          if (!success) {
            showToast(getString(R.string.get_coupon_failure));
          } else {
            CouponListResponse couponListResponse = (CouponListResponse) result;
            getState().vouchersList = couponListResponse.coupons;
            updateCouponSection();
          }
        } else if (requestManager.equalsIgnoreCase(EntityManager.followTag)) {
          onFollowResult(success, result);
        } else if (requestManager.equalsIgnoreCase(EntityManager.unfollowTag)) {
          onUnfollowResult(success, result);
        } else if (requestManager.equalsIgnoreCase(EntityManager.queryFollowTag)) {
          onSyncResult(success, result);
        } else if (requestManager.equalsIgnoreCase(EntityManager.queryLastCommentTag)) {
          if (!success) {
            showToast(getString(R.string.get_last_trade_comment_failure));
          } else {
            LastTradeCommentResponse lastTradeCommentResponse = (LastTradeCommentResponse) result;
            if (lastTradeCommentResponse != null) {
              // Copies the aggregates carried on the returned comment into the detail, so
              // updateCommentSection recomputes the average and count from them.
              getState().mEntityDetailInfo.mTotalCommentStars =
                  lastTradeCommentResponse.lastTradeComment.totalCommentStars;
              getState().mEntityDetailInfo.mCommentCount =
                  lastTradeCommentResponse.lastTradeComment.commentCount;
              getState().mEntityDetailInfo.lastTradeComment =
                  lastTradeCommentResponse.lastTradeComment;
              updateCommentSection();
            }
          }
        }
      }
    }
  }

  /**
   * On success marks the entity followed, redraws the button, posts a Tagged(2, 2) event on the
   * bus and starts a follow sync. On failure it only shows a toast.
   */
  private void onFollowResult(boolean success, Object result) {
    if (success) {
      getState().mEntityDetailInfo.mFollowed = true;
      updateFollowButton();
      Log.d("EntityInfoFragment", "Follow entity success, start to sync");
      WNBaseApplication.getGlobalConfig().post(new Tagged(2, 2));
      syncFollowedEntities();
    } else {
      showToast(getResources().getString(R.string.error_follow_entity));
    }
  }

  /**
   * Same as onFollowResult with mFollowed cleared. The sync that follows saves nothing locally
   * when the server returns no followed entities.
   */
  private void onUnfollowResult(boolean success, Object result) {
    if (success) {
      getState().mEntityDetailInfo.mFollowed = false;
      updateFollowButton();
      WNBaseApplication.getGlobalConfig().post(new Tagged(2, 2));
      syncFollowedEntities();
      Log.d("EntityInfoFragment", "Unfollow entity success, start to sync");
    } else {
      showToast(getResources().getString(R.string.error_unfollow_entity));
    }
  }

  /**
   * A non-empty reply is saved on a background task, and each finished save asks again. An empty
   * reply ends the cycle.
   */
  private void onSyncResult(boolean success, Object result) {
    if (!success) {
      showToast(getResources().getString(R.string.sync_with_server_failure));
    } else {
      FollowListResponse response = (FollowListResponse) result;
      if (response.followEntities != null && response.followEntities.size() > 0) {
        Log.d("EntityInfoFragment",
            "Sync with server and get data, start to save data");
        saveTask = new SaveFollowTask().execute(response);
      } else {
        Log.d("EntityInfoFragment", "Sync with server finish");
      }
    }
  }

  /**
   * Sends the highest version number stored locally for the logged-in account, as a string.
   * Example: 42 is sent as "42". The account info must be set.
   */
  private void syncFollowedEntities() {
    int versionNo =
        AccountFollowAdapter.getInstance().getMaxVersionNo(AppState.getInstance()
            .getAccountInfo().getAccountId());
    followManager.queryFollowEntity("" + versionNo,
        new WeakReference<HttpDataManager.HttpCallback>(this));
  }

  /**
   * Clears the overlay and shows a toast with the error code. A failed entity update also raises
   * an alert and re-queries the entity, as the success path does.
   */
  @Override
  public void onFailure(String manager, int errorCode) {
    if (isAttached()) {
      Log.d("EntityInfoFragment", "didFailRequest " + manager + " code = " + errorCode);
      stateView.setState(StateView.ViewState.STATE_NULL);
      showToast(getString(R.string.server_error) + ", code:" + errorCode);
      if (manager.equalsIgnoreCase(EntityManager.selectUpdateTag)) {
        activity.showAlert(getString(R.string.error),
            getString(R.string.error_update_entity));
        if (followManager == null) {
          followManager = new EntityManager(getLifecycleHelper());
        }
        followManager.queryEntityById(getState().mEntityInfo.getEntity_id(),
            new WeakReference<HttpDataManager.HttpCallback>(this));
      }
    }
  }

  /**
   * Saves one page of followed entities on a worker thread, and on completion starts the next sync
   * round on the main thread.
   */
  private class SaveFollowTask extends
      AsyncTask<FollowListResponse, Void, Boolean> {
    @Override
    protected Boolean doInBackground(FollowListResponse... params) {
      return saveFollowData(params);
    }

    @Override
    protected void onPostExecute(Boolean success) {
      onSaveFinished(success);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      updateProgress(values);
    }

    /**
     * followEntities and entityInfos are paired by index, so entityInfos must hold at least as
     * many entries as followEntities.
     */
    protected Boolean saveFollowData(FollowListResponse... params) {
      AccountFollowAdapter followAdapter = AccountFollowAdapter.getInstance();
      EntityStore entityStore = EntityStore.getInstance();
      int entityCount = params[0].followEntities.size();
      for (int i = 0; i < entityCount; i++) {
        // Cancellation is checked before each pair, so at most one pair is saved after cancel is
        // requested.
        if (isCancelled()) {
          Log.d("EntityInfoFragment", "Save data was cancelled");
          return false;
        }
        followAdapter.saveFollow(params[0].followEntities.get(i));
        entityStore.saveEntity(params[0].entityInfos.get(i));
      }
      return true;
    }

    /**
     * Clears saveTask in both outcomes. Only a successful save starts another sync round.
     */
    protected void onSaveFinished(Boolean success) {
      super.onPostExecute(success);
      if (!success) {
        saveTask = null;
        return;
      }
      Log.d("EntityInfoFragment",
          "Save data was finish, to get more sync data");
      saveTask = null;

      syncFollowedEntities();
    }

    @Override
    protected void onPreExecute() {
    }

    protected void updateProgress(Void... values) {
    }
  }

  /**
   * Acts only in test mode and only once a detail is loaded. It picks the unfollow background when
   * already followed, otherwise the follow background. Outside test mode the panel stays hidden as
   * initViews left it.
   */
  private void updateFollowButton() {
    if (WNBaseApplication.getInstance().isTestMode()) {
      if (getState().mEntityDetailInfo == null) {
        return;
      }
      if (getState().mEntityDetailInfo.mFollowed) {
        followButton.setBackgroundResource(R.drawable.btn_unfollow);
        followButton.invalidate();
      } else {
        followButton.setBackgroundResource(R.drawable.btn_follow);
        followButton.invalidate();
      }
      followButtonPanel.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Preview shows only menu_done. Otherwise the menu is chosen by the category of AppState's
   * entity, not of the displayed one, using the same threshold of 200.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (previewMode) {
      inflater.inflate(R.menu.menu_done, menu);
    } else {
      if (AppState.getInstance().getEntity().getEntity_category() < 200) {
        inflater.inflate(R.menu.menu_my_business, menu);
      } else {
        inflater.inflate(R.menu.menu_my_business_, menu);
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * The first three items return true. Seckill and vouchers also return true early. Notification,
   * QR code, book, reservation, commodity list and unknown items start any matching screen and
   * then return false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == R.id.menu_message_settings) {
      startActivity(new Intent(getActivity(), PreMessageListActivity.class));
    } else if (item.getItemId() == R.id.menu_public_message) {
      startActivity(new Intent(getActivity(), PublicMessageListActivity.class));
    } else if (item.getItemId() == R.id.menu_manage_members) {
      startActivity(new Intent(getActivity(), EntityMemberActivity.class));
    } else {
      if (item.getItemId() == R.id.menu_notification) {
        startActivity(new Intent(activity, AccountNotificationActivity.class));
      } else if (item.getItemId() == R.id.menu_qrcode) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CaptureActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing scanner activity to the top and finishes the
        // activities above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else {
        if (item.getItemId() == R.id.menu_seckill_list) {
          openSecKillList();
          return handled;
        }
        if (item.getItemId() == R.id.menu_manage_vouchers) {
          openVoucherList();
          return handled;
        }
        if (item.getItemId() == R.id.menu_manage_book) {
          openBookList();
        } else if (item.getItemId() == R.id.menu_manage_reservation) {
          openReservationList();
        } else if (item.getItemId() == R.id.menu_sopt_cart_list) {
          openCommodityList();
        }
      }
      handled = false;
    }
    return handled;
  }

  /**
   * Only tags 1 and 3 pass the first check. Tag 1 sets the public-message refresh flag. Tag 3 sets
   * the entity refresh flag, which refreshEntityHeader applies on the next resume.
   */
  @Subscribe
  public void dataChange(Tagged tagged) {
    if (tagged.getTag() != 1 &&
        tagged.getTag() != 3) {
      Log.d("EntityInfoFragment",
          "event.getDataType() != Constants.PUBLIC_MESSAGE_DATA_TYPE"
              + tagged.getTag());
      return;
    }
    if (!isAttached()) {
      Log.d("EntityInfoFragment", "!isAttachedToActivity");
      return;
    }
    if (tagged.getTag() == 1) {
      getState().mNeedRefreshPublicMessage = true;
    } else if (tagged.getTag() == 3) {
      getState().mNeedRefreshEntityInfo = true;
    } else if (tagged.getTag() == 4) {
      refreshCurrentLocation();
    }
  }

  /**
   * Sends the edited entity to the server. The reply comes back under selectUpdateTag, which
   * re-queries the entity.
   */
  private void saveEntityInfo(MerchantEntity2 entity) {
    followManager.updateEntity(entity, new WeakReference<HttpDataManager.HttpCallback>(this));
  }

  @Override
  public void onImageClick(CommodityImage image, int position) {
    openSlideShow(position);
  }

  /**
   * Bus event that arrives when the location is ready. It refreshes the location line and marker
   * only while attached.
   */
  @Subscribe
  public void locationInitialized(Marker2 marker) {
    if (isAttached()) {
      refreshLocation();
    }
  }

  /**
   * Runs only once a location fix exists. Outside test mode it shows my_address plus the location
   * name, and for a non-fixed entity it moves the marker to the user's position with the
   * mobile-business bubble. mEntityInfo must be set on that path.
   */
  public void refreshLocation() {
    if (LocationHelper.getInstance().isLocated()) {
      if (WNBaseApplication.getInstance().isTestMode()) {
        Log.d("EntityInfoFragment", "refreshEntityInfo");
      } else {
        if (!TextUtils.isEmpty(LocationHelper.getInstance().getLocationName())) {
          currentLocationText.setText(getString(R.string.my_address) +
              LocationHelper.getInstance().getLocationName());
        }
        if (getState().mEntityInfo.isEntity_is_fixed() <= 0) {
          moveMarker(LocationHelper.getInstance().getLatitude(),
              LocationHelper.getInstance().getLongitude(),
              R.drawable.ic_bubble_mobilebusiness);
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Otto's unregister throws when the object is not registered. The exception is discarded so
    // the view teardown still reaches super.onDestroyView.
    try {
      WNBaseApplication.getGlobalConfig().unregister(this);
    } catch (Exception e) {
    }
    super.onDestroyView();
  }

  /**
   * Data kept through getPersistentState. onCreate sets one entity form, and a successful entity
   * query adds the detail, after which both may be set. The lists and arrays hold the last reply
   * for each query and are null until one arrives.
   */
  private static class EntityInfoState extends PersistentState {
    private MerchantEntity2 mEntityInfo;
    private EntityDetail mEntityDetailInfo;
    private ArrayList<PublicMessage> mPublicMessages;
    private ArrayList<LatestCategory> wnLatestCategory;
    /**
     * Set by a tag-1 bus event.
     */
    private boolean mNeedRefreshPublicMessage;
    /**
     * Set by a tag-3 event and cleared by refreshEntityHeader when it reapplies the map arguments.
     */
    private boolean mNeedRefreshEntityInfo;
    private ArrayList<BookingProductItem> wnProductDates;
    /**
     * Array form of the book-service products, read by updateBookServiceSection.
     */
    private ProductInfo wnReservations[];
    /**
     * Array form of the coupons, read by updateCouponSection.
     */
    private Coupon vouchersList[];
  }
}
