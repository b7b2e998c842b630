/*
 * Edit screen for an image description and, optionally, a price, with a remaining-character
 * counter and a Done menu item. newInstance passes the initial values through arguments, onCreate
 * reads them, and setupView fills the inputs. On Done the fields are validated, the keyboard is
 * hidden and the values go to the host activity. The activity must implement
 * DescriptionEditListener, or onAttach throws.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class ImageDescriptionEditFragment extends BaseFragment {

    private EditText descInput;
    private DescriptionEditListener listener;
    private TextView charCountView;
    private EditText priceInput;
    private LinearLayout priceSection;
    private boolean showPrice = false;
    private String price;
    private String imageDescription;

    /**
     * showPrice is a boxed Boolean that putBoolean unboxes, so callers must not pass null.
     */
    public static ImageDescriptionEditFragment newInstance(Boolean showPrice, String desc, String price){
        ImageDescriptionEditFragment fragment = new ImageDescriptionEditFragment();

        Bundle args = new Bundle();
        args.putBoolean("showPrice", showPrice);
        args.putString("imageDescription", desc);
        args.putString("price", price);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Defaults to false when the key is missing. Without any arguments, the field
            // initializer also leaves it false.
            showPrice = getArguments().getBoolean("showPrice", false);
            imageDescription = getArguments().getString("imageDescription");
            price = getArguments().getString("price");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_description_edit, container, false);
        setupView(view);

        return view;
    }

    private void setupView(View view) {
        descInput = (EditText) view.findViewById(R.id.image_description_input);
        // The length filter caps the description at 300 characters. EditText applies filters in
        // setText too, so a longer initial description is cut to 300.
        InputFilter[] filters = new InputFilter[1];
        int MAX_LEN = 300;
        filters[0] = new InputFilter.LengthFilter(MAX_LEN);
        descInput.setFilters(filters);
        descInput.setText(imageDescription);
        charCountView = (TextView) view.findViewById(R.id.image_description_fill_char_count);
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the counter on every edit, including pastes and deletions.
                ImageDescriptionEditFragment.this.updateCharCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Sets the counter for the pre-filled text; for example, a 120-character description shows
        // 180 remaining.
        updateCharCount();

        priceInput = (EditText) view.findViewById(R.id.price_input);
        priceSection = (LinearLayout) view.findViewById(R.id.price_section);
        // When the section is hidden, priceInput is still read on save and passes on whatever text
        // it holds, normally empty.
        if(showPrice) {
            priceSection.setVisibility(View.VISIBLE);
            priceInput.setText(price);
        }
        else{
            priceSection.setVisibility(View.GONE);
        }
    }

    private void updateCharCount(){
        int length = descInput.getText().length();
        // Remaining = 300 − current length. This 300 must stay equal to MAX_LEN in setupView, or
        // the counter drifts from the real limit.
        charCountView.setText(getString(R.string.word_count_text, 300 - length));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {

            // Price is checked first, then description. Each failure shows a toast and returns
            // true, so the event is consumed and nothing is saved.
            if (showPrice  && TextUtils.isEmpty(priceInput.getText().toString())) {
                showToast(getString(R.string.price_is_required));
                return true;
            }
            else if (TextUtils.isEmpty(descInput.getText().toString())) {
                showToast(getString(R.string.commodity_desc_is_required));
                return true;
            }

            // The keyboard is hidden before control passes to the listener. `activity` comes from
            // BaseFragment.
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(descInput.getWindowToken(), 0);
            listener.onSave(descInput.getText().toString(), priceInput.getText().toString());
            return false;
        }

        return false;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // If the cast fails, the exception is rethrown with a message naming the interface the
            // host must implement.
            listener = (DescriptionEditListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement ImageDescriptionEditFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface DescriptionEditListener {
        void onSave(String desc, String price);
    }
}
