/*
 * Shows a swipeable onboarding guide with dot indicators, unless a stored preference says it was
 * already seen. Subclasses supply guideImages and pageTextIds through setupGuideImages and
 * setupGuideTexts, which onCreate calls before anything reads those arrays, and react through
 * onGuideFinished and onRegisterRequested. setupGuide inflates one page per image, shows only that
 * page's own text view, and hands the pages to ViewPagerAdapter. Page changes move the disabled
 * dot through updateIndicator and show the enter button only on the last page. Either button
 * stores "off" so later launches go straight to onGuideFinished.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;

public class WelcomeActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Background drawables and their text view ids, paired by index, offered as static tables for
     * subclasses to assign from.
     */
    protected static final int[] guideBgIds = { R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4, R.drawable.g5 };
    protected static final int[] guideTextIds = { R.id.g1_wenzi, R.id.g2_wenzi, R.id.g3_wenzi, R.id.g4_wenzi, R.id.g5_wenzi };

    protected static final int[] bgIds = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4 };
    protected static final int[] bgTextIds = { R.id.bg1_wenzi, R.id.bg2_wenzi, R.id.bg3_wenzi, R.id.bg4_wenzi };

    /**
     * Both stay null until a subclass assigns them in its setup methods; setupGuide and
     * setPageTextVisibility dereference them without checks.
     */
    protected int[] guideImages;
    protected int[] pageTextIds;

    protected void setupGuideImages() {

    }

    protected void setupGuideTexts() {

    }

    /**
     * Every page inflates the same layout that holds all text views, so index position is shown
     * and the rest are GONE; with 5 ids and position 2, only the third becomes visible.
     */
    private void setPageTextVisibility(int position, View pageView) {
        for (int i = 0; i < this.pageTextIds.length; i++) {
            if (i == position) {
                pageView.findViewById(this.pageTextIds[i]).setVisibility(View.VISIBLE);
            } else {
                pageView.findViewById(this.pageTextIds[i]).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 引导页面上的View
     */
    private ViewPager pager;
    /**
     * 引导页面装载View的数组
     */
    private List<View> pages;
    /**
     * ViewPager的适配器
     */
    private ViewPagerAdapter vpAdapter;
    private Button enterButton;
    private Button registerButton;
    private int currentPage;
    /**
     * 底部小点的图片
     */
    private ImageView[] points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupGuideTexts();
        setupGuideImages();

        // Umeng's online configuration update runs before the preference check, so it happens on
        // every launch.
        MobclickAgent.updateOnlineConfig(this);
        // When the guide was already dismissed, the method returns before setContentView, so
        // onGuideFinished must handle navigation without any layout being set.
        if (PrefUtil.getWelcomeShow().equals("off")) {
            onGuideFinished();
            return;
        }
        setContentView(R.layout.activity_app_guide);
        setupGuide();
    }

    private void setupGuide() {

        pages = new ArrayList<View>();

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < guideImages.length; i++) {
            // Inflated without a parent; the adapter attaches each page to the pager when it is
            // instantiated.
            View page = LayoutInflater.from(this).inflate(R.layout.fragment_guide_page, null);
            ((ImageView) page.findViewById(R.id.guide_bg)).setImageResource(guideImages[i]);

            setPageTextVisibility(i, page);

            pages.add(page);
        }
        // Wired after all pages exist, because the adapter keeps the same list and reports its
        // size as the page count.
        pager = (ViewPager) this.findViewById(R.id.viewpager);
        vpAdapter = new ViewPagerAdapter(pages);
        pager.setAdapter(vpAdapter);

        pager.setOnPageChangeListener(this);
        // 初始化底部小点
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.ll);
        // Dots are the first guideImages.length children of dotsLayout, so the layout must contain at
        // least that many.
        points = new ImageView[guideImages.length];
        // Dots are the first guideImages.length children of the dots layout, each tagged with its
        // index.
        for (int i = 0; i < guideImages.length; i++) {
            points[i] = (ImageView) dotsLayout.getChildAt(i);
            points[i].setEnabled(true);
            points[i].setTag(Integer.valueOf(i));
            points[i].setVisibility(View.VISIBLE);
        }
        currentPage = 0;
        // A disabled dot marks the current page; all others stay enabled.
        points[currentPage].setEnabled(false);

        enterButton = (Button) findViewById(R.id.btn_enter_app);
        registerButton = (Button) findViewById(R.id.btn_enter_app_register);
        // Both buttons store "off" before calling their hook, so the guide is not shown again
        // whichever is pressed.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtil.setWelcomeShow("off");
                onGuideFinished();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtil.setWelcomeShow("off");
                onRegisterRequested();
            }
        });
    }

    protected void onGuideFinished() {

    }

    protected void onRegisterRequested() {

    }

    /**
     * 当滑动状态改变时调用
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 当前页面被滑动时调用
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do, this is for the OnPageChangeListener
    }

    /**
     * 当新的页面被选中时调用
     */
    @Override
    public void onPageSelected(int position) {
        // updateIndicator runs first so currentPage matches the selected page before the button
        // check below.
        updateIndicator(position);
        if (pages != null) {
            // currentPage was just set to position by updateIndicator. The buttons show only on the
            // last page.
            if (currentPage == pages.size() - 1) {
                // Outside test mode the enter button's text is changed to the registration string
                // on the last page.
                if (!WNBaseApplication.getInstance().isTestMode()) {
                    enterButton.setText(this.getString(R.string.customer_welcome_register));
                }
                enterButton.setVisibility(View.VISIBLE);
                if (WNBaseApplication.getInstance().isTestMode()) {
                    registerButton.setVisibility(View.INVISIBLE);
                } else {
                    registerButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // Any page other than the last hides both buttons.
                enterButton.setVisibility(View.INVISIBLE);
                registerButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 更新底部小点图片，位置
     * 
     * @param position
     */
    private void updateIndicator(int position) {
        // Ignores out-of-range positions and reselection of the current page; going from page 1 to
        // 3 disables dot 3, re-enables dot 1 and sets currentPage to 3.
        if (position >= 0 && position <= (guideImages.length - 1) && currentPage != position) {
            points[position].setEnabled(false);
            points[currentPage].setEnabled(true);
            currentPage = position;
        }
    }

    /**
     * 这个类是ViewPager的适配器类
     */
    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Shares the activity's page list, so views are created once and only attached and
         * detached as the user swipes.
         */
        private List<View> pages;

        public ViewPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        /* 这是PagerAdapter中需要重写的方法 */

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));

        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than an exception.
            return pages == null ? 0 : pages.size();
        }

        /**
         * Inserts the already inflated view and returns that same view as the page key, which
         * isViewFromObject matches by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no adapter state; the pages are rebuilt in setupGuide on each
            // create.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {

        }

    }
}
