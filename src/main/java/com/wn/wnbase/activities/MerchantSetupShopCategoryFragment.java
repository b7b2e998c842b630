/*
 * Lets a merchant pick a shop category from a list loaded from the server. During registration
 * each pick goes straight to the hosting activity; in edit mode the pick is saved to the current
 * entity. onAttach takes the activity as the CategorySelectionListener, onCreate reads the step
 * and picks the mode from the launching intent, and onCreateView builds the list and starts the
 * category request. Replies come in through the HttpCallback methods: the category reply fills the
 * adapter. In edit mode the Done item sends an update, and its success returns category_id to the
 * caller and finishes the activity.
 */
package com.wn.wnbase.activities;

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

import com.wn.wnbase.adapters.ShopCategoryAdapter;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ShopCategoryManager;

import java.lang.ref.WeakReference;

import merchant.account.CategoryResponse;
import merchant.catalog2.MerchantEntity2;
import com.wn.merchant.R;
import merchant.session.AppState;

public class MerchantSetupShopCategoryFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    /**
     * An interface to report the result of category selection back to
     * activities.
     */
    public interface CategorySelectionListener {
        /**
         * Called only outside edit mode, once for each tapped row, with its absolute list
         * position, its name and its id.
         */
        void onCategorySelected(int position, String categoryName,int categoryId );

        /**
         * Used while the list is filled outside edit mode to highlight the row whose subcategory
         * id matches.
         */
        int getSelectedCategoryId();

        /**
         * Divisor for top-level category ids: only categories whose id is a multiple of it are
         * listed. It is read once, in onCreate.
         */
        int getCategoryStep();

    }

    protected static class FragmentState extends PersistentState {
        /**
         * Category the entity will be saved with in edit mode; it starts from the intent and is
         * replaced on each tap.
         */
        private int mCategoryID;
        /**
         * True when the launching intent carried category_id; it switches the menu, the click
         * handling and the list filtering.
         */
        private boolean mEditMode;

    }

    public FragmentState getState() {
        return (FragmentState) getPersistentState();
    }

    private ListView categoryList;

    private CategorySelectionListener listener;

    private EntityManager  shopService;
    private ShopCategoryManager categoryService;
    private ShopCategoryAdapter  categoryAdapter;
    private ActionBar actionBar;
    /**
     * Defaults to 100, so only ids that are multiples of 100 are listed; replaced by the
     * listener's value when one is attached.
     */
    private int categoryStep=100;

    @Override
    protected BaseFragment.PersistentState createPersistentState() {
        return new MerchantSetupShopCategoryFragment.FragmentState();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first so the menu is rebuilt for the current mode instead of appended to.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        if (getState().mEditMode)
            inflater.inflate(R.menu.menu_done, menu);
        else
            inflater.inflate(R.menu.merchant_register_business, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onAttach runs before onCreate, so the listener is already set here if the activity
        // implements the interface.
        if(listener!=null)
            categoryStep=listener.getCategoryStep();

        // Edit mode is entered whenever the launching intent carries category_id, also on
        // recreation.
        if (getActivity().getIntent().hasExtra("category_id")) {
            // Only the first pass copies the intent value, falling back to 100; later passes keep
            // a category the user has already tapped.
            if (!getState().mEditMode) {
                getState().mCategoryID = getActivity().getIntent().getIntExtra("category_id", 100);
            }
            getState().mEditMode=true;
            setHasOptionsMenu(true);

        }
        else{
           getState().mEditMode=false;

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant_setup_shop_category, container, false);
        setupList(view);
        actionBar = activity.getSupportActionBar();
        if(actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the cast fails, listener stays
            // null and selections are not reported.
            listener = (CategorySelectionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        listener=null;
    }

    private void setupList(View v) {
        categoryList = (ListView) v.findViewById(R.id.shop_category_list);

        categoryAdapter=new ShopCategoryAdapter(getActivity());
        categoryList.setAdapter(categoryAdapter);



        // Both managers share the fragment's lifecycle helper; the request holds only a weak
        // reference to this fragment, and the reply arrives in onResult.
        shopService= new EntityManager(getLifecycleHelper());
        categoryService=new ShopCategoryManager(getLifecycleHelper());
        categoryService.requestShopCategories(new WeakReference<HttpDataManager.HttpCallback>(this));


        // enable touches
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Mark the tapped row and redraw so the highlight moves at once.
                categoryAdapter.setSelectedPosition(position);
                categoryAdapter.notifyDataSetChanged() ;
                categoryList.invalidateViews();

                String itemName=categoryAdapter.getName(position);
                int  itemId =categoryAdapter.getCategoryId(position);
                // In edit mode the choice is only held until Done is pressed; otherwise it goes to
                // the activity right away.
                if(getState().mEditMode)
                    getState().mCategoryID=itemId;
                else{
                    if(listener!=null)
                        listener.onCategorySelected(position,itemName,itemId);
                }
            }
        });

    }



    @Override
    public void onStart(String tag) {
        // Shows progress for any request; onResult and onFailure both hide it.
        showProgress();

    }

    @Override
    public void onResult(String tag, Boolean success, String resultData, Object data) {
        hideProgress();

        if(tag.equalsIgnoreCase("HTTP_REQUEST_SHOP_CATEGORY")) {
            CategoryResponse response = (CategoryResponse) data;
            if (success && response.code.equalsIgnoreCase("success")) {
                int i=0;
                int rows=0;

                for (CategoryResponse.Category c : response.mCategories) {
                    // i is the 1-based position in the server list, counted before any skip. With
                    // mCategoryID 203 in edit mode, 203/100 is 2, so only the second listed
                    // category is kept.
                    i++;
                    // With a step of 100, id 200 passes and id 250 is skipped.
                    if(c.id%categoryStep!=0)
                        continue;
                    // in edit mode only the group holding the current category is shown
                    if(getState().mEditMode&&getState().mCategoryID/100!=i)
                        continue;
                    categoryAdapter.addHeader(c.name);
                    categoryAdapter.addCategoryId(c.id);
                    // Counting starts one past the header and continues across groups, giving the
                    // absolute row position.
                    int j = rows + 1;
                     for (CategoryResponse.SubCategory sc : c.subCategories) {
                        categoryAdapter.addItem(sc.name);
                        categoryAdapter.addCategoryId(sc.id);
                        if(!getState().mEditMode){
                             // Outside edit mode the activity's current choice decides the
                             // highlighted row.
                             if(listener!=null && listener.getSelectedCategoryId()==sc.id)
                                 categoryAdapter.setSelectedPosition(j);
                          }
                        else{
                            if(getState().mCategoryID==(sc.id)) {
                                categoryAdapter.setSelectedPosition(j);
                            }
                        }
                        j++;
                     }
                    // Example: a first group with three subcategories puts its header at row 0 and
                    // its items at rows 1 to 3, leaving rows at 4. The next header is then row 4
                    // and its first item row 5.
                    rows = j;


                }
                // One refresh after all groups are added.
                categoryAdapter.notifyDataSetChanged();

            } else {
                // A failed or non-success reply adds nothing to the list and shows an alert.
                activity.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_loading_category));
            }
        }
        else if(tag.equalsIgnoreCase(EntityManager.updateCategoryTag)){
            if(!success){
                activity.showAlert(activity.getString(R.string.error), activity.getString(R.string.update_category_failure));
            }
            else{

               finishWithResult();

            }

        }

    }

    @Override
    public void onFailure(String tag, int code) {
        hideProgress();
        // Failures of either request end up here, with the reported code shown in the toast.
        showToast(getString(R.string.server_error)+", code:"+code);
    }


  private void finishWithResult(){
      // Outside edit mode nothing is returned and the activity stays open.
      if (getState().mEditMode) {
          Intent data = new Intent();
          // Return category_id as result
          data.putExtra("category_id", getState().mCategoryID );
          getActivity().setResult(Activity.RESULT_OK, data);
          getActivity().finish();

      }


     }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.action_done) {
            // The update targets the entity held in AppState, using the last tapped category or
            // the one from the intent.
            MerchantEntity2 entity = AppState.getInstance().getEntity();

            shopService.updateEntityCategory(entity.getEntity_id(), getState().mCategoryID, new WeakReference<HttpDataManager.HttpCallback>(this));

        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

}
