/*
 * Shows the account's notifications as a paged list, fetched through CommonAccountManager. A pull
 * down clears the list and reloads it, and a pull up appends the next page starting at the current
 * list size. The list lives in the persisted NotificationData so it survives configuration
 * changes, and the adapter reads it directly. bindItem picks each row's action button from the
 * notification type and business type, and wires clicks either to an order-detail screen or to a
 * collect-confirmation dialog. Every network reply comes back through the HttpCallback methods,
 * sorted by its url tag, and the StateView loading state makes both pull handlers ignore pulls
 * while a request runs.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.NotificationStatus;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.notify.Notification;
import merchant.notify.NotificationResponse;

import org.ocpsoft.prettytime.PrettyTime;

public class AccountNotificationsActivity extends BaseActivity implements HttpCallback,
    PullToRefreshBase.OnRefreshListener2 {
  /**
   * Persisted holder for the fetched notifications; createPersistence starts it with an empty
   * list, so an unrestored screen begins at index 0.
   */
  public static class NotificationData extends PersistenceState {
    protected ArrayList<Notification> notificationList;
  }

  /**
   * Holds the most recently created instance. It is set at the end of onCreate and cleared when
   * that instance is destroyed.
   */
  public static Activity currentActivity;

  private PullToRefreshListView listView;
  private NotificationAdapter adapter;
  private CommonAccountManager notificationManager;
  private StateView stateView;
  /**
   * Formats each row's update time as a relative phrase such as "3 minutes ago".
   */
  private PrettyTime timeFormatter = new PrettyTime();
  /**
   * Index of the grab row whose collect request is in flight; it is set just before the confirm
   * dialog opens and read when the receive_my_money reply arrives.
   */
  private int pendingPosition;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_notification_list);
    setupActionBar();

    setTitle(R.string.notification_title);
    listView = (PullToRefreshListView) findViewById(R.id.list_notifications);

    adapter = new NotificationAdapter(this);

    // BOTH turns on pull-down (clear and reload) and pull-up (load the next page) through the two
    // OnRefreshListener2 callbacks below.
    listView.setMode(PullToRefreshBase.Mode.BOTH);
    listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    listView.setAdapter(adapter);
    listView.setOnRefreshListener(this);

    notificationManager = new CommonAccountManager(this.getLifecycleTracker());

    stateView = new StateView(this, (LinearLayout) findViewById(R.id.content_view));
    // Loads when there is no saved state or the restored state holds no list, so a rotation keeps
    // the rows already fetched instead of querying again.
    if (savedInstanceState == null || getNotificationData().notificationList == null) {
      // don't reload the data for config changes.
      loadNotifications();
    }

    // Opening this screen counts as seeing the notifications, so the shared new-notification flag
    // is cleared.
    NotificationStatus.getInstance().clearNewNotification();
    currentActivity = this;
  }

  public NotificationData getNotificationData() {
    return (NotificationData) getPersistence();
  }

  @Override
  protected PersistenceState createPersistence() {
    NotificationData notificationData = new NotificationData();
    notificationData.notificationList = new ArrayList<Notification>();
    return notificationData;
  }

  /**
   * Called from the adapter's getView for every row shown, on recycled holders too, so it sets the
   * button's visibility and text and replaces the click listener each time.
   */
  public void bindItem(NotificationViewHolder holder, final int position,
      final Notification notification) {
    holder.contentText.setText(notification.getNotifica_content());
    // The update date is read as seconds since the epoch and scaled to milliseconds, e.g.
    // "1400000000" becomes 1400000000000 ms.
    final long time = Long.valueOf(notification.getNotifica_update_date()) * 1000L;
    holder.timeText.setText(timeFormatter.format(DateTimeUtils.toDate(time)));

    final String notificationType = notification.getNotifica_type();
    final String businessType = notification.getNotifica_business_type();
    // Status "1" hides the action; onResult writes the same value after a successful collect, so a
    // collected row loses its button.
    if (notification.getNotifica_status().equals("1")) {
      holder.actionButton.setVisibility(View.GONE);
    } else {
      // Made visible before the type checks so that a recycled row whose button was hidden shows
      // it again when the new item needs it.
      holder.actionButton.setVisibility(View.VISIBLE);
      // seckill, pre-product, spot-product and booking-service all show "confirm collect" only for
      // the "delivery" business type and hide the button otherwise; grab shows it for "completed"
      // and a details label for anything else.
      if (notificationType.equals("seckill")) {

        if ("delivery".equalsIgnoreCase(businessType)) {
          holder.actionButton.setText(getString(R.string.notification_confirm_collect));
        } else {
          holder.actionButton.setVisibility(View.GONE);
        }

      } else if (notificationType.equals("grab")) {
        if ("completed".equalsIgnoreCase(businessType)) {
          holder.actionButton.setText(getString(R.string.notification_confirm_collect));
        } else {
          holder.actionButton.setText("详情");
        }

      } else if (notificationType.equals("coupon")) {
        holder.actionButton.setVisibility(View.GONE);
      } else if (notificationType.equals("pre-product")) {
        if ("delivery".equalsIgnoreCase(businessType)) {
          holder.actionButton.setText(getString(R.string.notification_confirm_collect));
        } else {
          holder.actionButton.setVisibility(View.GONE);
        }
      } else if (notificationType.equals("spot-product")) {
        if ("delivery".equalsIgnoreCase(businessType)) {
          holder.actionButton.setText(getString(R.string.notification_confirm_collect));
        } else {
          holder.actionButton.setVisibility(View.GONE);
        }
      } else if (notificationType.equals("booking-service")) {
        if ("delivery".equalsIgnoreCase(businessType)) {
          holder.actionButton.setText(getString(R.string.notification_confirm_collect));
        } else {
          holder.actionButton.setVisibility(View.GONE);
        }
      } else if (notificationType.equals("cash")) {
        holder.actionButton.setVisibility(View.GONE);
      }
    }
    // The listener captures this bind's type, business type and position, so a click acts on the
    // row as it was last bound.
    holder.actionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (notificationType.equals("seckill") || notificationType.equals("pre-product")
            || notificationType.equals("spot-product")
            || notificationType.equals("booking-service")) {
          if ("delivery".equalsIgnoreCase(businessType)) {
            // Re-reads the row from the list and checks its status again, so an item already
            // collected opens nothing even if its button is still on screen.
            Notification notification =
                getNotificationData().notificationList.get(position);
            if (!notification.getNotifica_status().equals("1")) {
              String tradeNo = notification.getNotifica_trade_no();
              String notifiId = notification.getNotifica_id();
              Intent intent =
                  new Intent(AccountNotificationsActivity.this, AccountOrderDetailActivity.class);
              intent.putExtra("trade_no", tradeNo);
              intent.putExtra("from_notification_list", "yes");
              intent.putExtra("from_flag", "1");
              // Each order type sends its own biz_flag: seckill 0, pre-product 3, spot-product 4,
              // booking-service 5.
              if (notificationType.equals("seckill")) {
                intent.putExtra("biz_flag", "0");
              } else if (notificationType.equals("pre-product")) {
                intent.putExtra("biz_flag", "3");
              } else if (notificationType.equals("spot-product")) {
                intent.putExtra("biz_flag", "4");
              } else if (notificationType.equals("booking-service")) {
                intent.putExtra("biz_flag", "5");
              }
              intent.putExtra("order_type", String.valueOf(3));
              intent.putExtra("notification_id", notifiId);
              // Request code 1000 is the one onActivityResult matches to reload the list.
              startActivityForResult(intent, 1000);
            }
          }
        } else if (notificationType.equals("grab")) {
          if ("completed".equalsIgnoreCase(businessType)) {
            Notification notification =
                getNotificationData().notificationList.get(position);
            // Remembered so that the receive_my_money reply can mark this row as collected.
            pendingPosition = position;
            requestLogin(notification);
          } else {
            String taskId = notification.getNotifica_biz_no();
            Intent intent =
                new Intent(AccountNotificationsActivity.this, HelperDetailListActivity.class);
            // A grab row that is not completed opens the helper detail screen for its business
            // number, parsed as a number.
            intent.putExtra("helper_id", NumberUtil.parseNumber(taskId));
            startActivity(intent);
          }

        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only an OK result from the order-detail screen reloads; the list is cleared first so
    // loadNotifications asks for the first page again.
    if (1000 == requestCode && Activity.RESULT_OK == resultCode) {
      getNotificationData().notificationList.clear();
      loadNotifications();
    }
  }

  /**
   * Builds the collect confirmation dialog. Cancel only dismisses it, while confirm sends the
   * receive request and then dismisses.
   */
  private void requestLogin(final Notification notification) {
    final Dialog dialog = new Dialog(this);
    dialog.getWindow();
    // The no-title feature is requested before setContentView, because Android rejects window
    // feature requests once content has been added.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);
    dialog.setTitle("");
    dialog.show();
    ((TextView) dialog.findViewById(R.id.text_title)).setText("收款确认");
    ((TextView) dialog.findViewById(R.id.text)).setText("确认后对应数量的微币将进入您的账户");
    TextView button1 = ((TextView) dialog.findViewById(R.id.button1));
    button1.setText(getString(R.string.cancel));
    button1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    TextView button2 = ((TextView) dialog.findViewById(R.id.button2));
    button2.setText(getString(R.string.confirm));
    button2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        confirmReceive(notification);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Sends the collect request with the notification's id and trade number; the reply reaches
   * onResult under the tag receive_my_money. The callback is held weakly, so the pending request
   * does not keep the activity alive.
   */
  private void confirmReceive(final Notification notification) {
    notificationManager.receiveMyMoney(notification.getNotifica_id(),
        notification.getNotifica_trade_no(), "1", "1", new WeakReference<HttpCallback>(this));
  }

  /**
   * Called when a request starts. The loading state makes both pull handlers ignore refreshes
   * until onResult or onFailure clears it.
   */
  @Override
  public void onStart(String tag) {
    Log.d("AccountNotificationsActivity", "didStartRequest" + tag);
    stateView.setState(ViewState.STATE_LOADING);
  }

  /**
   * Sorts replies by url tag. The view state is reset first, so pulls are accepted again whatever
   * the outcome.
   */
  @Override
  public void onResult(String url, Boolean ok, String message, Object responseData) {
    Log.d("AccountNotificationsActivity", "didStartRequest " + url);
    stateView.setState(ViewState.STATE_NULL);
    if (url.equalsIgnoreCase("query_notifications")) {
      // Stops the refresh spinner on a query reply whether it succeeded or not.
      listView.onRefreshComplete();
      if (!ok) {
        if (message != null) {
          showToast(message);
        } else {
          showToast(getString(R.string.notification_get_failure));
        }
      } else {
        if (getNotificationData().notificationList == null) {
          getNotificationData().notificationList = new ArrayList<Notification>();
        }
        // Checked before appending, so the list jumps to the top only when the first page arrives.
        // For example, 20 rows plus 20 new ones gives 40 rows and no scroll.
        boolean wasEmpty = (getNotificationData().notificationList.size() == 0);
        NotificationResponse response = (NotificationResponse) responseData;
        if (response.getNotifications() != null) {
          // Appending keeps paging in step: with 40 rows, the next loadNotifications asks from
          // index 40.
          Collections.addAll(getNotificationData().notificationList, response.getNotifications());
          adapter.notifyDataSetChanged();
          if (wasEmpty) {
            listView.scrollToPosition(0);
          }
        }
      }
    } else if (url.equalsIgnoreCase("receive_my_money")) {
      if (!ok) {
        showToast(message);
      } else {
        // Marks the row chosen in the confirm dialog as collected, which hides its button on the
        // next bind.
        Notification notification = getNotificationData().notificationList.get(pendingPosition);
        if (notification != null) {
          notification.setNotifica_status("1");
          adapter.notifyDataSetChanged();
        }
        showCollectSuccessDialog();
      }
    }
  }

  /**
   * Reports a successful collect. Its second button opens the account's payment history and closes
   * this screen.
   */
  private void showCollectSuccessDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.getWindow();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);
    dialog.setTitle("");
    dialog.show();
    ((TextView) dialog.findViewById(R.id.text_title)).setText("收款成功");
    ((TextView) dialog.findViewById(R.id.text)).setText("赏金已经进入您的账户,您可以到我的账户查询.");
    TextView button1 = ((TextView) dialog.findViewById(R.id.button1));
    button1.setText(getString(R.string.cancel));
    button1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    TextView button2 = ((TextView) dialog.findViewById(R.id.button2));
    button2.setText("我的账户");
    button2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        String accoutId = AppState.getInstance().getAccountInfo().getAccountId();
        Intent intent =
            new Intent(AccountNotificationsActivity.this, AccountPayHistoryAcitivty.class);
        intent.putExtra("account_id", accoutId);
        startActivity(intent);
        finish();
      }
    });
    dialog.show();

  }

  @Override
  public void onFailure(String url, int requestCode) {
    Log.d("AccountNotificationsActivity", "didFailRequest " + url + " code = " + requestCode);
    // Clears the loading state so that later pulls are not ignored, then shows the failure code
    // and stops the spinner.
    stateView.setState(ViewState.STATE_NULL);
    showToast(getString(R.string.server_error) + ", code:" + requestCode);
    listView.onRefreshComplete();
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    if (stateView == null || stateView.getState() != ViewState.STATE_LOADING) {
      getNotificationData().notificationList.clear();
      adapter.notifyDataSetChanged();
      loadNotifications();
    }
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    // Asks for the page that follows the rows already held.
    if (stateView == null || stateView.getState() != ViewState.STATE_LOADING) {
      loadNotifications();
    }
  }

  /**
   * The start index is the number of rows already held, or 0 when the list is null, so each call
   * fetches the next page.
   */
  private void loadNotifications() {
    int startIndex;
    if (getNotificationData().notificationList == null) {
      startIndex = 0;
      notificationManager.queryNotifications(startIndex,
          new WeakReference<HttpCallback>(AccountNotificationsActivity.this));
    } else {
      startIndex = getNotificationData().notificationList.size();
      notificationManager.queryNotifications(startIndex,
          new WeakReference<HttpCallback>(AccountNotificationsActivity.this));
    }

  }

  @Override
  protected void onStop() {
    if (notificationManager != null) {
      // Cancels the manager's outstanding requests when the screen stops.
      notificationManager.cancelAll();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Cleared only if this instance is still the recorded one, so destroying an older instance
    // does not erase a newer instance's reference.
    if (currentActivity == this) {
      currentActivity = null;
    }
    super.onDestroy();
  }

  /**
   * Adapter over the persisted notification list; item ids are just positions, and each row is
   * bound through bindItem.
   */
  class NotificationAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public NotificationAdapter(Context cxt) {
      inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // Reports zero rows while the list is null.
      return getNotificationData().notificationList == null ? 0 : getNotificationData().notificationList
          .size();
    }

    @Override
    public Object getItem(int position) {
      return getNotificationData().notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Notification notification =
          getNotificationData().notificationList.get(position);
      NotificationViewHolder holder = null;
      // A new row is inflated and given a holder as its tag; a recycled row reuses the holder
      // stored in its tag.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.notification_item, null);
        holder = new NotificationViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (NotificationViewHolder) convertView.getTag();
      }

      bindItem(holder, position, notification);

      return convertView;
    }
  }

  class NotificationViewHolder {
    public TextView contentText;
    public Button actionButton;
    public TextView timeText;

    public NotificationViewHolder(View view) {
      contentText = (TextView) view.findViewById(R.id.notification_content);
      actionButton = (Button) view.findViewById(R.id.notification_action_button);
      timeText = (TextView) view.findViewById(R.id.notification_update_time);
    }
  }
}
