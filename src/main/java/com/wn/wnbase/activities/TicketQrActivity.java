/*
 * Shows every redemption code of one coupon as a swipeable page, with a row of dot indicators.
 * onCreate copies the coupon and the starting page index from the launching intent into a
 * TicketState persistence object. It then builds one dot per code and, through requestLogin, one
 * TicketQrFragment per code, so dot i and page i refer to the same code. A page-change listener
 * keeps only the selected page's dot lit.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.fragments.TicketQrFragment;

import java.util.ArrayList;
import java.util.List;

import merchant.coupon2.Coupon;
import com.wn.merchant.R;

public class TicketQrActivity extends BaseActivity {

    /**
     * Reads through the persistence object, so it returns null until TicketState.ticket has been
     * set.
     */
    private Coupon getTicket() {
        return getTicketState().ticket;
    }

    public TicketState getTicketState() {
        return (TicketState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
    	return new TicketState();
    }

    /**
     * Holds the values that must outlive activity recreation: the page to open first and the
     * coupon whose codes are shown.
     */
    protected static class TicketState extends PersistenceState {
        private int index;
        private Coupon ticket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_cdk);

        // The intent is read only on first creation; a recreated activity keeps whatever index and
        // ticket the persistence object already holds instead of resetting to the launch values.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing index extra defaults to page 0.
            getTicketState().index = intent.getIntExtra("index", 0);
            getTicketState().ticket = (Coupon) intent.getSerializableExtra("ticket") ;
        }

        //--- 关闭页面 ---
        TextView close = (TextView) findViewById(R.id.ticket_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //--- 显示页码指示 ---
        LinearLayout dot_container = (LinearLayout) findViewById(R.id.ticket_dot_container);
        // One dot per code. This length must match the fragment count built by requestLogin,
        // because the listener indexes views by page position.
        final ImageView[] views = new ImageView[getTicket().getCoupon_biz_no().length];
        dot_container.removeAllViews();
        for (int i = 0, count = views.length; i < count; i++) {
            views[i] = new ImageView(this);
            views[i].setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

            // Only the starting page's dot is lit; if index lies outside 0..length-1, no dot is
            // lit until the first page change.
            if (i == getTicketState().index) {
                views[i].setImageResource(R.drawable.ticket_dot_light); // 当前页高亮
            } else {
                views[i].setImageResource(R.drawable.ticket_dot_dark);
            }

            dot_container.addView(views[i]);
        }

        //--- 显示页面 ---
        ViewPager pager = (ViewPager) findViewById(R.id.ticket_cdk);
        // Fragments are created up front, and the adapter hands back these same instances rather
        // than building pages on demand.
        final List<TicketQrFragment> fragments = requestLogin(getTicket());

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        // The listener is attached after setCurrentItem, so this initial selection does not reach
        // onPageSelected; the dots above were already lit for that index.
        pager.setCurrentItem(getTicketState().index);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset on each selection, so only the dot at position stays light.
                int count = views.length;
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        views[i].setImageResource(R.drawable.ticket_dot_light);
                    } else {
                        views[i].setImageResource(R.drawable.ticket_dot_dark);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
    
    
    /**
     * Builds one TicketQrFragment per code, passing the code under the "cdk" argument key; page
     * order follows getCoupon_biz_no, which is also the dot order.
     */
    private List<TicketQrFragment> requestLogin(Coupon ticket) {
        List<TicketQrFragment> fragments = new ArrayList<TicketQrFragment>();
        for (String cdk : ticket.getCoupon_biz_no()) {
            TicketQrFragment fragment = new TicketQrFragment();
            Bundle args = new Bundle();
            args.putString("cdk", cdk);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
        return fragments;
    }
 
    /**
     * Converts dp to pixels, rounding to the nearest value: 5 dp at density 1.5 gives 7.5 + 0.5 =
     * 8.0, cast to 8.
     */
    public int dpToPx(int dps) {
        float density = getResources().getDisplayMetrics().density;
        float pixelPad = dps * density;
        return (int) (pixelPad + 0.5f);
    }
    
	
	
}
