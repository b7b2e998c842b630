/*
 * Lets the user create a new delivery address or edit an existing one, chosen by the "edit_type"
 * intent extra, and reports the outcome to the caller through result codes. onCreate stores the
 * mode and address count in the persisted AddressEditState, fills the form and wires the submit
 * and contact-picker buttons. Submit sends a create or update request through
 * CommonAccountManager, with this activity passed as a weakly referenced HttpCallback. onStart
 * shows a loading overlay; onResult clears it, then either toasts an error or returns an intent
 * built from the form. Code 100 marks new-address success and back navigation, and 101 marks edit
 * outcomes.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.SoftKBListener;

import java.lang.ref.WeakReference;

import merchant.common.StateView;
import com.wn.merchant.R;

public class AccountDeliveryAddressEditActivity extends BaseActivity implements HttpDataManager.HttpCallback, SoftKBListener.OnSoftKeyboardListener {
    /**
     * Not kept in the persisted state; after recreation it is read again from the launching
     * intent.
     */
    private merchant.comment.DeliveryAddress originalAddress = null;
    private ImageView chooseContactView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private Button submitButton;
    private CommonAccountManager addressManager;
    private StateView stateView;
    private View spaceView;

    @Override
    public void onKeyboardStateChanged(SoftKBListener.SoftKeyboardState state, int keyBoardHeight) {
        if (state == SoftKBListener.SoftKeyboardState.SHOW) {
            if (spaceView!=null) {
            	spaceView.setVisibility(View.GONE);
            }
        } else if (state == SoftKBListener.SoftKeyboardState.HIDE) {
        	spaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Values kept through PersistenceState so they survive recreation. editType is "edit_address"
     * or "new_address". existAddressCount is only assigned in new-address mode and stays 0
     * otherwise.
     */
    public static class AddressEditState extends PersistenceState {
        protected String editType;
        protected int existAddressCount;
    }

    /**
     * The cast holds because createPersistence below always supplies an AddressEditState.
     */
    public AddressEditState getEditState() {
        return (AddressEditState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new AddressEditState();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Extras are read only on first creation, because a recreated activity gets editType and
        // the count back from persisted state. A missing edit_type, or edit mode without
        // original_address, closes the screen, and the return skips all layout setup.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("edit_type")) {
            	getEditState().editType = intent.getStringExtra("edit_type");
                if (getEditState().editType.equals("edit_address")) {
                    if (intent.hasExtra("original_address")) {
                        originalAddress = (merchant.comment.DeliveryAddress) intent.getSerializableExtra("original_address");
                    } else {
                        finish();
                        return;
                    }
                } else if (getEditState().editType.equals("new_address")) {
                	// The count arrives as a string extra, so "2" becomes 2. Zero means this will
                	// be the user's first address.
                	getEditState().existAddressCount = Integer.valueOf(intent.getStringExtra("address_count"));
                }
            } else {
                finish();
                return;
            }
        } else if (getIntent() != null && getIntent().hasExtra("original_address")) {
            originalAddress = (merchant.comment.DeliveryAddress) getIntent().getSerializableExtra("original_address");
        }

        if (getEditState().editType.equalsIgnoreCase("new_address")) {
            setTitle(R.string.common_new_delivery_address);
        } else if (getEditState().editType.equalsIgnoreCase("edit_address")) {
            setTitle(R.string.common_edit_delivery_address);
        }

        setContentView(R.layout.activity_create_receive_address);


        nameEdit = (EditText) findViewById(R.id.et_receive_person_name);
        phoneEdit = (EditText) findViewById(R.id.et_receive_person_phone);
        addressEdit = (EditText) findViewById(R.id.et_receive_person_address);
        chooseContactView = (ImageView) findViewById(R.id.receive_address_choose_contact);
        spaceView = findViewById(R.id.space_view);
        submitButton = (Button) findViewById(R.id.btn_create_new_address);
        chooseContactView = (ImageView) findViewById(R.id.receive_address_choose_contact);
        
        // In edit mode the form starts with the stored consignee, phone and address.
        if (getEditState().editType.equals("edit_address") && originalAddress != null) {
            nameEdit.setText(originalAddress.getConsignee());
            phoneEdit.setText(originalAddress.getPhone());
            addressEdit.setText(originalAddress.getAddress());
        }

        addressManager = new CommonAccountManager(getLifecycleTracker());

        stateView = new StateView(this, ((RelativeLayout) findViewById(R.id.content_view)));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank fields stop the request and show a toast, so no network call is made.
                if (!isInputValid()) {
                    showToast(getString(R.string.invalid_create_address_info));
                    return;
                }
                // The first address becomes the default one
                String isDefault = "0";
                // In edit mode the count is always 0, so this yields "1", but the update below
                // sends the original default flag instead.
                if (getEditState().existAddressCount == 0) {
                    isDefault = "1";
                }
                if (getEditState().editType.equalsIgnoreCase("new_address")) {
                    addressManager.createDeliveryAddress(nameEdit.getText().toString(),
                            phoneEdit.getText().toString(),
                            addressEdit.getText().toString(),
                            isDefault, new WeakReference<HttpDataManager.HttpCallback>(AccountDeliveryAddressEditActivity.this));
                } else if (getEditState().editType.equalsIgnoreCase("edit_address")) {
                    // Comparison is done on trimmed text, so changing " Li " to "Li" counts as no
                    // change.
                    boolean isNameEqual = nameEdit.getText().toString().trim().equals(originalAddress.getConsignee().trim());
                    boolean isPhoneEqual = phoneEdit.getText().toString().trim().equals(originalAddress.getPhone().trim());
                    boolean isAddrEqual = addressEdit.getText().toString().trim().equals(originalAddress.getAddress().trim());

                    // With nothing changed, the screen closes with code 101 and no data, without
                    // calling the server.
                    if (isNameEqual && isPhoneEqual && isAddrEqual) {
                        setResult(101, null);
                        finish();
                    } else {
                        // Only changed fields are sent; unchanged ones are passed as null
                        addressManager.updateDeliveryAddress(originalAddress.getId(), isNameEqual ? null : nameEdit.getText().toString().trim(),
                                isPhoneEqual ? null : phoneEdit.getText().toString().trim(),
                                isAddrEqual ? null : addressEdit.getText().toString().trim(),
                                        originalAddress.getIsDefault(),new WeakReference<HttpDataManager.HttpCallback>(AccountDeliveryAddressEditActivity.this));
                    }
                }
            }
        });
        
        chooseContactView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountDeliveryAddressEditActivity.this,ChooseContactNameAndPhoneActivity.class);
				// onActivityResult ignores this request code and reacts only to result code 130.
				startActivityForResult(intent, 10);
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// The picker supplies only name and phone, and the address field is left as typed. Other
    	// result codes, or a null intent, change nothing.
    	if(resultCode == 130 && data != null){
    		nameEdit.setText(data.getStringExtra("key_name"));
    		phoneEdit.setText(data.getStringExtra("key_phone"));
    	}
    }
    
    @Override
    public void onStart(String requestType) {
        // The loading overlay shown here is cleared by onResult and by
        // onFailure.
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String requestType, Boolean isOk, String desc, Object value) {
        // The overlay set in onStart is cleared before any branch, so it is removed even for
        // request types not handled here.
        stateView.setState(StateView.ViewState.STATE_NULL);
        // The reply is routed by the screen's editType, not by which request type came back.
        if (requestType.equalsIgnoreCase("create_delivery_address") ||
                requestType.equalsIgnoreCase("update_delivery_address")) {
            if (getEditState().editType.equalsIgnoreCase("new_address")) {
                if (!isOk) {
                    if (desc != null) {
                        showToast(desc);
                    } else {
                        showToast(getString(R.string.create_delivery_address_failure));
                    }
                } else {
                    // Success returns code 100 with the new address, then closes.
                    setResult(100, buildResultIntent(value));
                    finish();
                }
            } else if (getEditState().editType.equalsIgnoreCase("edit_address")) {
                if (!isOk) {
                    if (desc != null) {
                        showToast(desc);
                    } else {
                        showToast(getString(R.string.edit_delivery_address_failure));
                    }
                } else {
                    setResult(101, buildResultIntent(value));
                    finish();
                }
            }
        }
    }

    /**
     * Builds the returned address from the response id plus the current form text, which is not
     * trimmed here even though an update sends trimmed values. For example, a new address with
     * existAddressCount 0 comes back with isDefault "1".
     */
    private Intent buildResultIntent(Object value) {
        String id = ((merchant.comment.DeliveryAddrResponse) value).getId();
        merchant.comment.DeliveryAddress newAddressData = new merchant.comment.DeliveryAddress();
        newAddressData.setConsignee(nameEdit.getText().toString());
        newAddressData.setAddress(addressEdit.getText().toString());
        newAddressData.setPhone(phoneEdit.getText().toString());
        newAddressData.setId(id);
        // An edited address keeps its default flag; otherwise a count of 0 marks the returned address as default.
        if (getEditState().editType.equalsIgnoreCase("edit_address")) {
            newAddressData.setIsDefault(originalAddress.getIsDefault());
        } else if (getEditState().existAddressCount == 0) {
            newAddressData.setIsDefault("1");
        } else {
            newAddressData.setIsDefault("0");
        }

        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("new_address_data", newAddressData);
        resultIntent.putExtras(b);

        return resultIntent;
    }

    @Override
    public void onFailure(final String text, final int code) {
        stateView.setState(StateView.ViewState.STATE_NULL);
        Log.e(AccountDeliveryAddressEditActivity.class.getSimpleName(), getString(R.string.server_error) + ", " + text + "  code:" + code);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns code 100 with no data, even in edit mode, and still passes the key
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(100, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        // The action-bar up arrow behaves like the back key: code 100, no data.
        if (itemId == android.R.id.home) {
            setResult(100, null);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when all three fields contain non-whitespace text; for example, a name of "   "
     * fails.
     */
    private boolean isInputValid() {
        return !(nameEdit.getText() == null || nameEdit.getText().toString().trim().equals("") ||
                phoneEdit.getText() == null || phoneEdit.getText().toString().trim().equals("") ||
                addressEdit.getText() == null || addressEdit.getText().toString().trim().equals(""));
    }
}
