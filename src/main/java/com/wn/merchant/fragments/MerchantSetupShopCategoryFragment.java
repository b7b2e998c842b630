/*
 * Lets the merchant pick a shop subcategory from a list loaded from the server, in one of two
 * modes. When the host's intent carries "category_id", the fragment is in edit mode. In that mode
 * a click only records the code in CategoryState, the Done item sends it through EntityManager,
 * and a successful update finishes the activity with the code as its result. Otherwise each click
 * goes to the host's CategoryListener. The category list and the update request both report
 * through onRequestResult and are told apart by their tag.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wn.merchant.R;
import com.wn.wnbase.adapters.ShopCategoryAdapter;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.BaseManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.ShopCategoryManager;

import java.lang.ref.WeakReference;

import merchant.data.CategoryResponse;
import merchant.model.ShopEntity;
import merchant.session.SessionManager;

public class MerchantSetupShopCategoryFragment extends BaseFragment implements BaseManager.RequestCallback {

    /**
     * These are optional host callbacks. getCurrentCategoryId picks which group is listed;
     * getSavedCategoryId and onCategorySelected are used only outside edit mode.
     */
    public interface CategoryListener {

        int getCurrentCategoryId();
        void onCategorySelected(int position, String name, int code);
        int getSavedCategoryId();
    }

    private CategoryListener listener;
    private ListView categoryList;
    private ShopCategoryAdapter categoryAdapter;
    private ShopCategoryManager requestManager;
    private EntityManager updateManager;
    private ActionBar actionBar;
    /**
     * Code of the one category group that gets listed; it stays 100 unless the host implements
     * CategoryListener.
     */
    private int selectedCategoryId = 100;

    /**
     * Held through getState(): the code chosen in edit mode and whether edit mode is on.
     */
    protected static class CategoryState extends FragmentState {
        private int mCategoryID;
        private boolean mEditMode;
    }

    public CategoryState getEditState() {
        return (CategoryState) getState();
    }

    @Override
    protected FragmentState createState() {
        return new CategoryState();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so repeated preparation does not stack items. Edit mode shows
        // only the Done menu.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        if(getEditState().mEditMode){
            inflater.inflate(R.menu.menu_done, menu);
        }else{
            inflater.inflate(R.menu.merchant_register_business, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // onAttach runs before onCreate, so listener is already set here whenever the host
        // implements CategoryListener.
        if(listener!=null) {
            selectedCategoryId = listener.getCurrentCategoryId();
        }
        // Edit mode is turned on whenever the intent carries "category_id", also on recreation;
        // otherwise it is set false. A "category_id" that is not an int reads as 100.
        if(getActivity().getIntent().hasExtra("category_id")){
            // The code is read from the intent only when the state is not yet in edit mode, so a
            // code chosen earlier in this state is not overwritten by the starting value.
            if(!getEditState().mEditMode){
                getEditState().mCategoryID = getActivity().getIntent().getIntExtra("category_id", 100);
            }
            getEditState().mEditMode = true;
            this.setHasOptionsMenu(true);
        }else{
            getEditState().mEditMode = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant_setup_shop_category, container, false);
        bindViews(view);

        actionBar = baseActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When the cast fails, listener stays null; every later use of it checks for null.
            listener = (CategoryListener) activity;
        } catch (ClassCastException e) {
            // the host activity need not implement the listener
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void bindViews(View v) {
        categoryList = (ListView) v.findViewById(R.id.shop_category_list);

        categoryAdapter = new ShopCategoryAdapter(getActivity());
        categoryList.setAdapter(categoryAdapter);

        // The update manager is created here for the Done action. The category request starts each
        // time the views are bound.
        updateManager = new EntityManager(getRequestContext());

        requestManager = new ShopCategoryManager(getRequestContext());
        requestManager.requestShopCategories(new WeakReference<BaseManager.RequestCallback>(this));

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list is redrawn at once so the selection mark moves to the clicked row.
                categoryAdapter.setSelectedPosition(position);

                categoryAdapter.notifyDataSetChanged();
                categoryList.invalidateViews();

                String name = categoryAdapter.getName(position);
                int code =categoryAdapter.getCode(position);

                // In edit mode nothing is sent on click; the code waits in state until Done is
                // pressed.
                if(getEditState().mEditMode){
                    getEditState().mCategoryID = code;
                }else {
                    if (listener != null) {
                        listener.onCategorySelected(position, name, code);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestStart(String tag) {
        showLoading();
    }

    @Override
    public void onRequestResult(String action, Boolean success, String response, Object obj) {
        // Loading is hidden before any branch, so it ends for both request tags.
        hideLoading();

        if (action.equalsIgnoreCase("HTTP_REQUEST_SHOP_CATEGORY")) {
            CategoryResponse resp = (CategoryResponse) obj;
            if (success && resp.code.equalsIgnoreCase("success")) {
                for (CategoryResponse.CategoryGroup categoryGroup : resp.mCategories) {
                    // Only the group whose code equals selectedCategoryId is added: first a header
                    // row carrying the group's own code, then one row per subcategory. Codes are
                    // appended in row order, which keeps getCode(position) in line with the
                    // clicked row.
                    if (categoryGroup.code == selectedCategoryId) {
                        categoryAdapter.addHeader(categoryGroup.name);
                        categoryAdapter.addCode(categoryGroup.code);

                        // item positions start after the group header
                        int checked = 1;

                        for (CategoryResponse.CategoryItem categoryItem : categoryGroup.subcategories) {
                            categoryAdapter.addItem(categoryItem.name);
                            categoryAdapter.addCode(categoryItem.code);

                            // Pre-selection follows the host's saved code outside edit mode and
                            // the state's code in edit mode. Example: subcategories 101 and 102
                            // with a wanted code of 102 give the header at 0, 101 at 1 and 102 at
                            // 2, so position 2 is selected.
                            if(!getEditState().mEditMode){
                                if (listener != null && listener.getSavedCategoryId() == categoryItem.code) {
                                    categoryAdapter.setSelectedPosition(checked);
                                }
                            }else{
                                if(getEditState().mCategoryID ==categoryItem.code){
                                    categoryAdapter.setSelectedPosition(checked);
                                }
                            }

                            checked++;
                        }
                    }
                }

                categoryAdapter.notifyDataSetChanged();
            } else {
                // Shown both when the request fails and when the server's code is anything other
                // than "success".
                baseActivity.showAlertDialog(
                        baseActivity.getString(R.string.error),
                        baseActivity.getString(R.string.error_loading_category));
            }
        } else if(action.equalsIgnoreCase(EntityManager.REQUEST_UPDATE_CATEGORY)){
            if(!success){
                baseActivity.showAlertDialog(
                        baseActivity.getString(R.string.error),
                        baseActivity.getString(R.string.update_category_failure));
            }else{
                // finishWithResult acts only in edit mode; in any other mode the screen stays
                // open.
                finishWithResult();
            }
        }
    }

    @Override
    public void onRequestError(String action, int status_code) {
        hideLoading();
        // Shown for any request tag, whether the category list or the update.
        showErrorMessage(getString(R.string.server_error) + ", code:" + status_code);
    }

    private void finishWithResult(){
        if(getEditState().mEditMode){
            Intent data = new Intent();
            // The code is returned under "category_id", the same key the edit-mode intent uses to
            // pass it in.
            data.putExtra("category_id", getEditState().mCategoryID);

            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_done) {
            ShopEntity info = SessionManager.getInstance().getEntity();
            // Sends the code held in state for the session's entity. The outcome arrives in
            // onRequestResult under REQUEST_UPDATE_CATEGORY.
            updateManager.updateEntityCategory(info.getEntity_id(), getEditState().mCategoryID, new WeakReference<BaseManager.RequestCallback>(this));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
