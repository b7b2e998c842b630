/*
 * Collects a phone number and password for sign-up and hands them, inside a UserProfile kept in
 * the fragment's FormState, to the host's RegistrationDataHandler when the signup button is
 * pressed and validation passes. The profile's city comes from LocationHelper's cached address,
 * else from an asynchronous AMap reverse-geocode of its coordinates, or from a picker result
 * delivered to onActivityResult. A country list parsed from a string array backs a spinner whose
 * selection feeds PlaceAutoCompleteAdapter. The host must be a BaseProfileImagePickingActivity
 * that also implements RegistrationDataHandler, and avatar images picked through it are stored in
 * the same profile.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wn.wnbase.activities.BaseProfileImagePickingActivity;
import com.wn.wnbase.activities.UserAgreementActivity;
import com.wn.wnbase.adapters.PlaceAutoCompleteAdapter;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.util.InputLimiter;
import com.wn.wnbase.util.SerializableBitmap;
import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;

import com.wn.merchant.R;
import merchant.session.CountryInfo;
import merchant.session.UserProfile;

public class RegisterFormFragment extends BaseFragment implements BaseProfileImagePickingActivity.ImagePickListener {

	private static final String FRAGMENT_TAG = RegisterFormFragment.class.getSimpleName();
	private EditText userNameInput, passwordInput, phoneNumberInput, countryCodeInput;
	private ImageView avatarView;
	private BaseProfileImagePickingActivity imagePickingActivity;
	private RegistrationDataHandler dataHandler;
	private TextView cityView, declareText;
	private String argument1, argument2;
	private Button signupButton;
	private Spinner countrySpinner;
	private ArrayAdapter<CountryInfo> countryAdapter;

	/**
	 * The cast holds because createPersistentState below always builds a FormState.
	 */
	public FormState getFormState() {
		return (FormState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new FormState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
	        argument1 = getArguments().getString("param1");  
	        argument2 = getArguments().getString("param2");  
	    } 
		// Throws ClassCastException if the host activity is not a BaseProfileImagePickingActivity.
		imagePickingActivity = (BaseProfileImagePickingActivity) activity;
		
		// State is built only on a fresh start; when savedInstanceState is present, whatever
		// FormState getPersistentState returns is used unchanged, so its profile, country list and
		// flag are not reset.
		if (savedInstanceState == null) {
			getFormState().mUserInfo = new UserProfile();
			getFormState().mCountryList = new ArrayList<CountryInfo>();
			getFormState().mFirstFlag = true;
		}
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_form, container, false);
		initViews(view, savedInstanceState);
		return view;
	}

	public void submitRegistration() {
		// The country fields are fixed values whatever the spinner shows, and only phone and
		// password are read from the inputs; they are written into the profile before validation,
		// so they stay in FormState even when validation fails.
		getFormState().mUserInfo.nickName = "";
		getFormState().mUserInfo.country = "中国";
		getFormState().mUserInfo.countryCode = "cn";
		getFormState().mUserInfo.phoneNumber = phoneNumberInput.getText().toString();
		getFormState().mUserInfo.userPassword = passwordInput.getText().toString();

		// Nothing is sent when validation fails or after onDetach has cleared the handler.
		if (validateForm() && dataHandler != null) {
			dataHandler.onRegistrationSubmitted(getFormState().mUserInfo);
		}
	}

	/**
	 * Checks phone, then password, then city, and alerts only the first missing value; e.g. an
	 * empty phone shows empty_phone_number and returns false without looking at the password.
	 */
	private boolean validateForm() {
		boolean result = false;
		if (StringUtils.isEmpty(getFormState().mUserInfo.phoneNumber)) {
			activity.showAlert(getString(R.string.error), getString(R.string.empty_phone_number));
		} else if (StringUtils.isEmpty(getFormState().mUserInfo.userPassword)) {
			activity.showAlert(getString(R.string.error), getString(R.string.empty_password));
		} else if (StringUtils.isEmpty(getFormState().mUserInfo.userCity)) {
			activity.showAlert(getString(R.string.error), getString(R.string.empty_city));
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement RegistrationDataHandler; the caught exception is rethrown
			// with a message naming the host.
			this.dataHandler = (RegistrationDataHandler) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement ImageEditingFragmentDataHandler");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so submitRegistration stops calling into an activity that is no longer attached.
		dataHandler = null;
	}

	private void initViews(View view, final Bundle savedInstanceState) {
		userNameInput = (EditText) view.findViewById(R.id.user_name);
		// Caps the name at 15 characters, as the next limiter caps the password at 20.
		InputLimiter.setMaxLength(userNameInput, 15);
		
		countryCodeInput = (EditText) view.findViewById(R.id.country_code);
		
		phoneNumberInput = (EditText) view.findViewById(R.id.phone_number);
		
		passwordInput = (EditText) view.findViewById(R.id.password);
		InputLimiter.setMaxLength(passwordInput, 20);
		
		signupButton = (Button) view.findViewById(R.id.btn_signup);
		
		declareText = (TextView) view.findViewById(R.id.register_declare);
		declareText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(UserAgreementActivity.class, null);
			}
		});

		// init GUI widgets
		initAvatarButton(view);
		initCountrySpinner(view, savedInstanceState);
		
		initCityField(view);

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
		// These widgets are wired above and then hidden, so their listeners and state setup still
		// run although the user cannot see them.
		avatarView.setVisibility(View.GONE);
		userNameInput.setVisibility(View.GONE);
		countrySpinner.setVisibility(View.GONE);
		cityView.setVisibility(View.GONE);
		
	}

	private void initCityField(View view) {
		cityView = (TextView) view.findViewById(R.id.auto_complete_city);

		// A cached address is used directly; with none, a reverse-geocode starts and userCity
		// stays unset until its callback fills it, so validateForm rejects a submit made before
		// then.
		final String formatedAddress = LocationHelper.getInstance().getAddress();
		if (formatedAddress != null) {
			getFormState().mUserInfo.userCity = formatedAddress;
		} else {
			CityLocator locator = new CityLocator();
			locator.locateCity();
		}
	}

	/**
	 * Reverse-geocodes LocationHelper's current latitude and longitude and writes the resulting
	 * city into the profile; forward geocode results are ignored.
	 */
	private class CityLocator implements GeocodeSearch.OnGeocodeSearchListener {
		private GeocodeSearch geocodeSearch = null;

		public void locateCity() {
			geocodeSearch = new GeocodeSearch(getActivity());
			geocodeSearch.setOnGeocodeSearchListener(this);
			// 2000 is the query's search radius, and GeocodeSearch.AMAP states that the point is
			// in AMap coordinates.
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(LocationHelper.getInstance().getLatitude(),
					LocationHelper.getInstance().getLongitude()), 2000, GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);
		}

		@Override
		public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// rCode 0 is treated as success; any other code or a missing address leaves userCity
			// unchanged.
			if (result != null && rCode == 0 && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {

				// Falls back to the province when the city is empty, e.g. a result with city ""
				// and province P stores P.
				if (TextUtils.isEmpty(result.getRegeocodeAddress().getCity())) {
					getFormState().mUserInfo.userCity = result.getRegeocodeAddress().getProvince();
				} else {
					getFormState().mUserInfo.userCity = result.getRegeocodeAddress().getCity();
				}

			}
		}
	}

	private void initCountrySpinner(View view, final Bundle savedInstanceState) {
		countrySpinner = (Spinner) view.findViewById(R.id.sp_country_area);
		
		// Parsing runs only on a fresh start; on recreation the list in FormState is reused and
		// only the adapter is rebuilt around it.
		if(savedInstanceState == null){
			getFormState().mCountryArray = getResources().getStringArray(R.array.country_array);
			
			getFormState().mCountryList.clear();
			for(int i = 0; i < getFormState().mCountryArray.length; i++){
				// Each entry needs at least three '|'-separated parts (the pipe is escaped because
				// split takes a regex), else indexing throws ArrayIndexOutOfBoundsException; e.g.
				// "X|y|z" gives CountryInfo("X", "y", "z").
				String[] countryAndAreaCode = getFormState().mCountryArray[i].split("\\|");
				String countryname = countryAndAreaCode[0];
				String code = countryAndAreaCode[1];
				String cityname = countryAndAreaCode[2];
				
				CountryInfo tempCountry = new CountryInfo(countryname, code, cityname);
				
				getFormState().mCountryList.add(tempCountry);
				
			}
			
			// Defaults the selection to the first entry; an empty array would make get(0) throw.
			getFormState().mSelectedCountry = getFormState().mCountryList.get(0);
		}


		countryAdapter = new ArrayAdapter<CountryInfo>(activity, R.layout.item_text_dropdown, getFormState().mCountryList);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				getFormState().mSelectedCountry = getFormState().mCountryList.get(pos);
				// The two-letter code goes to PlaceAutoCompleteAdapter through a static setter,
				// not to a particular adapter instance.
				PlaceAutoCompleteAdapter.setCountryCode(getFormState().mSelectedCountry.getCountryTwoLetterCode());
				
				// The dial code shown is the same for every selected country.
				countryCodeInput.setText("+86");
				
				if(!getFormState().mFirstFlag){
					//选择了新的地区,需要初始化city字段的内容
					cityView.setText("");
				}
				
				// Cleared after the first callback so only later selections reset the city view;
				// since it lives in FormState it stays false across recreation.
				getFormState().mFirstFlag = false;
				
			}

		});
		
	
	}


	private void initAvatarButton(View view) {
		avatarView = (ImageView) view.findViewById(R.id.photo_button);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickingActivity.showPickDialog();
			}
		});
		// set Image
		if (getFormState().mUserInfo.userAvatarImage != null && getFormState().mUserInfo.userAvatarImage.bitmap != null) {
			// Restores a previously picked avatar, e.g. after recreation, only when both the
			// wrapper and its bitmap are present.
			avatarView.setImageBitmap(getFormState().mUserInfo.userAvatarImage.bitmap);
		}
	}

	@Override
	public void onImagePicked(Bitmap image, String imagePath) {

		// A null image leaves both the view and the stored avatar unchanged.
		if (image != null) {
			avatarView.setImageBitmap(image);
			getFormState().mUserInfo.userAvatarImage = new SerializableBitmap(image);
			Log.d(FRAGMENT_TAG, "Set Image");
		} else {
			Log.d(FRAGMENT_TAG, "Set Image is null");
		}

	}

	@Override
	public int getAspectY() {
		// getDimension returns pixels as a float and the cast truncates, e.g. 120.7 becomes 120;
		// getAspectX does the same for the width.
		return (int) getResources().getDimension(R.dimen.avatar_original_image_height);
	}

	@Override
	public int getAspectX() {
		return (int) getResources().getDimension(R.dimen.avatar_original_image_width);
	}

	public interface RegistrationDataHandler {
		public void onRegistrationSubmitted(UserProfile userInfo);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful results are handled; request code 3001 carries a name under
		// "selected_name", which is shown as the city hint and stored as userCity.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3001:
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String compName = bundle.getString("selected_name");
					cityView.setHint(compName);
					getFormState().mUserInfo.userCity = compName;
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Holds the values that must outlive the view: the profile being built, the parsed country
	 * list and its source array, the current selection and the first-selection flag.
	 */
	protected static class FormState extends PersistentState {
		private UserProfile mUserInfo;
		private ArrayList<CountryInfo> mCountryList;
		private String[] mCountryArray;
		private CountryInfo mSelectedCountry;
		private boolean mFirstFlag;
	}

}
