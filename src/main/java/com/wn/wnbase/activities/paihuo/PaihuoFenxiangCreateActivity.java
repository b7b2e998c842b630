/*
 * Runs a form screen for composing and publishing a help post made of text, up to five pictures,
 * one voice clip, a reward or enquiry mode with a price, a distance range, a time range and an
 * address. Form data that must survive recreation lives in PublishState, reached through getState.
 * A reverse geocode fills city in the background, and validateInput refuses to submit until it is
 * set. Submitting starts a callback chain. uploadNext requests an upload token per local image,
 * then for the first clip. onResult hands each token to uploadImage or uploadAudio. Their
 * completion handlers call uploadNext again, and the last step, publish, sends the assembled
 * HelpSummary and finishes on success.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.BaseImagePickingActivity;
import com.wn.wnbase.activities.ImagePreviewAndEditActivity;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.paihuo.entry.HelpSummary;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.util.SoundPlayer;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.LinearLayoutForListView;
import com.wn.wnbase.widgets.SoundFilePlayerView;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import merchant.audio.AudioPlayer;
import merchant.audio.AudioRecorder;
import merchant.common.StateView;
import merchant.help.SoundFileInfo;
import merchant.help2.HelpApi2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.callback.RecordCallback;
import com.wn.merchant.R;
import merchant.response.CreateHelpResult;
import merchant.config.SearchParams;
import merchant.session.ApiResponse;
import merchant.session.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class PaihuoFenxiangCreateActivity extends BaseImagePickingActivity
	implements
	FileUploader.UploadListener,
	HttpDataManager.HttpCallback,
	com.wn.wnbase.util.FileUploader.UploadCallback
{

	private StateView pageStateView;
	private DisplayImageOptions imageOptions;
	private TextView addressView;
	private TextView endTimeView;
	private EditText detailEdit;
	private Button voiceButton;
	private Button rewardButton;
	private Button enquiryButton;
	private EditText rewardPriceEdit;
	private TextView goldPriceView;
	private TextView rangeView;
	private LinearLayout imagesLayout;
	private LinearLayout imageRow;
	private RelativeLayout addressLabel;
	private LinearLayoutForListView audioListView;
	/**
	 * Set by logout once the recorder reports at least 0.5 of duration, and reset to false when a
	 * new recording starts; onDurationChanged posts duration messages only while it is true.
	 */
	private boolean audioReady;
	/**
	 * Filled from the reverse geocode result, using the city or else the province; validateInput
	 * rejects submission while it is empty, and buildSummary sends it as the category.
	 */
	String city;
	/**
	 * True from the start of submit until an upload fails or onFailure runs; submit ignores taps
	 * while it is set.
	 */
	private boolean submitting;
	/**
	 * Upload keys collected in image order by the chain; publish passes this list as the post's
	 * images.
	 */
	private ArrayList<String> uploadedUrls;
	private HelpApi2 uploader;
	private String audioKey;
	/**
	 * Copied from the first clip when its upload succeeds; publish passes it to buildSummary as
	 * timeRange.
	 */
	private int audioDuration;
	/**
	 * Filled by deleteTempFile just before each reverse geocode and used only for that query; the
	 * coordinates sent with the post come from the PublishState strings instead.
	 */
	private double lat, lng;

	// audio
	private AudioRecorder recorder;
	private Thread recordThread;
	private Handler handler;
	private PaihuoFenxiangCreateActivity.AudioFileAdapter audioAdapter;
	private VoiceInputIndicatorView indicator;

	/**
	 * Together with getOutputHeight this gives the base image picker a 720 by 540 target, a 4:3
	 * ratio.
	 */
	@Override
	protected int getOutputWidth() {
		return 720;
	}

	@Override
	protected int getOutputHeight() {
		return 540;
	}

	/**
	 * These four single-context upload callbacks are left empty, so progress, success and errors
	 * reported through them change nothing on screen.
	 */
	@Override
	public void onStart( Object context ) {

	}

	@Override
	public void onSuccess( String key, Object context ) {

	}

	@Override
	public void onError( String key, String error, Object context ) {

	}

	@Override
	public void onProgress( int progress, int maxProgress, Object context ) {

	}

	/**
	 * Returns null when the form may be submitted, otherwise the message to toast. Checks run in
	 * order: non-blank detail text, then, only in reward mode, a non-blank price whose BigDecimal
	 * value is not zero (so "0.0" is rejected like "0"), and last a known city.
	 */
	private String validateInput() {
		String err;
		if ( this.detailEdit.getText( ) != null && ! this.detailEdit.getText( ).toString( ).trim( ).equals( "" ) ) {
			if ( this.rewardButton.isSelected( ) ) {
				if ( this.rewardPriceEdit.getText( ) != null && ! this.rewardPriceEdit.getText( ).toString( ).trim( ).equals( "" ) ) {
					err = null;
					if ( new BigDecimal( this.rewardPriceEdit.getText( ).toString( ).trim( ) ).compareTo( new BigDecimal( 0 ) ) == 0 ) {
						err = "悬赏价格不能为0";
					}
				} else {
					err = "请输入悬赏价格";
				}
			} else {
				err = null;
			}
		} else {
			err = "请输入派活内容。";
		}
		if ( err == null && TextUtils.isEmpty( this.city ) ) {

			// The geocode is asynchronous, so this call cannot help the current attempt; it only
			// refreshes city so that a later tap can pass.
			new ReverseGeocoder( ).reverseGeocode( );
			err = "获取地址失败，请稍后重试！";
		}
		return err;
	}

	/**
	 * Picks the coordinates for the next reverse geocode: the address held in AppState when one is
	 * set, otherwise the current fix from LocationHelper; ReverseGeocoder calls it before every
	 * query.
	 */
	public void deleteTempFile() {
		if ( AppState.getInstance( ).currentAddressInfo == null ) {
			lat = LocationHelper.getInstance( ).getLatitude( );
			lng = LocationHelper.getInstance( ).getLongitude( );

		} else {
			lat = AppState.getInstance( ).currentAddressInfo.getLat( );
			lng = AppState.getInstance( ).currentAddressInfo.getLng( );

		}

	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Clearing first keeps repeated menu preparation from stacking duplicate items; the
		// publish action is added only when the launching intent has no "function" extra.
		menu.clear( );
		if ( this.getIntent( ).hasExtra( "function" ) ) {
			return super.onPrepareOptionsMenu( menu );
		} else {

			getMenuInflater( ).inflate( R.menu.menu_publish , menu );
			return super.onPrepareOptionsMenu( menu );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId( );
		// The complete action submits only when validateInput returns null and otherwise shows its
		// message; home goes back without validating.
		if ( id == R.id.action_complete ) {
			String err = this.validateInput( );

			if ( err == null ) {
				this.submit( );
			} else {
				this.showToast( err );
			}
		} else if ( id == android.R.id.home ) {
			super.onBackPressed( );
		} else {
			return super.onOptionsItemSelected( item );
		}
		return true;

	}

	protected void pickImage() {
		this.openImageSelector( );
	}

	/**
	 * Rebuilds all thumbnails from mImageBeans into one horizontal row. The loop runs size + 1
	 * times, so its last pass is the add tile, shown only while there are fewer than five images.
	 * With 3 images, passes 0 to 2 draw pictures and pass 3 adds the tile; with 5 images, pass 5
	 * draws nothing.
	 */
	private void renderImages() {
		this.imagesLayout.removeAllViews( );
		for( int i = 0 ; i < this.getState( ).mImageBeans.size( ) + 1 ; i ++ ) {

			if ( i == 0 ) {
				// The row is created on the first pass only, so every tile, including the add
				// tile, lands in this single row.
				this.imageRow = new LinearLayout( this );
				this.imageRow.setPadding( 10 , 10 , 10 , 10 );
				imageRow.setOrientation( LinearLayout.HORIZONTAL );
				this.imagesLayout.addView( this.imageRow );
			}

			if ( i == this.getState( ).mImageBeans.size( ) ) {

				if ( i < 5 ) {
					ImageView imgView = new ImageView( this );
					this.layoutImageView( imgView );

					imgView.setImageDrawable( this.getResources( ).getDrawable( R.drawable.ibt_add_image ) );

					this.imageRow.addView( imgView );

					imgView.setOnClickListener( new View.OnClickListener( ) {
						@Override
						public void onClick( View v ) {
							PaihuoFenxiangCreateActivity.this.pickImage( );
						}
					} );

				}

			} else {

				ImageView imgView = new ImageView( this );
				this.layoutImageView( imgView );
				this.imageRow.addView( imgView );
				String imgPath = "";
				if ( this.getState( ).mImageBeans.get( i ).getImageUrl( ) != null ) {
					imgPath = this.getState( ).mImageBeans.get( i ).getImageUrl( );
				} else {
					imgPath = this.getState( ).mImageBeans.get( i ).getImagePath( );
				}
				if ( imgPath.contains( "http://" ) || imgPath.contains( "https://" ) )
					ImageLoader.getInstance( ).displayImage( imgPath , imgView , this.imageOptions );
				else {
					ImageLoader.getInstance( ).displayImage( "file://" + imgPath , imgView , this.imageOptions );
				}
				// Captured per tile so the preview screen can return this index with request 1001,
				// and onActivityResult then removes that bean.
				final int index = i;
				final String type = imgPath;

				imgView.setOnClickListener( new View.OnClickListener( ) {
					@Override
					public void onClick( View view ) {
						Intent intent = new Intent( PaihuoFenxiangCreateActivity.this , ImagePreviewAndEditActivity.class );
						intent.putExtra( "image_path" , type );
						intent.putExtra( "index" , index );
						startActivityForResult( intent , 1001 );
					}
				} );

			}
		}
	}

	public PublishState getState() {
		// The cast relies on createPersistence returning a PublishState for this activity.
		return (PublishState) this.getPersistence( );
	}

	/**
	 * Holds the form state kept by the base activity's persistence mechanism. Selections are
	 * stored as indexes into string arrays: distanceRangeFlag starts at 2 and timeRangeFlag at 0.
	 * Coordinates are kept as strings from the intent or the address chooser and are parsed only
	 * when the summary is built. mCurrentImagesUploadCount is the index of the next image the
	 * upload chain handles.
	 */
	protected static class PublishState extends BaseImagePickingActivity.PickingState {

		private List<ImageBean> mImageBeans;
		private boolean update;
		private ArrayList<SoundFileInfo> audioFiles;
		private String mTempSoundFilePath;
		private String mTempSoundFileName;
		private int mCurrentUploadAudioFileIndex;
		private int tag;
		private String address;
		private String lat;
		private String lng;
		private int label_code;
		private String label_name;
		private HelpSummary mPaihuoFenxiang;
		private int distanceRangeFlag = 2;
		private int timeRangeFlag;
		private int mCurrentImagesUploadCount;

	}

	@Override
	protected BaseActivity.PersistenceState createPersistence() {
		return new PublishState( );
	}

	@Override
	public void onStop() {
		// Stopping here with cancelled false ends a recording that is still running when the
		// screen leaves, without the too-short toast.
		if ( AudioPlayer.getInstance( ).isPlaying( ) )
			AudioPlayer.getInstance( ).stop( );
		logout( false );
		// The application holds this screen's handler only while the screen is visible; onResume
		// sets it again.
		WNBaseApplication.getInstance( ).setHandler( null );
		super.onStop( );
	}

	@Override
	public void onResume() {
		super.onResume( );
		WNBaseApplication.getInstance( ).setHandler( handler );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setupActionBar( );
		this.setContentView( R.layout.activity_paihuofenxiang_publish );

		// Intent extras are read only on a fresh start; label_code arrives as a string and
		// Integer.valueOf throws NumberFormatException if it is not numeric.
		if ( savedInstanceState == null ) {

			this.getState( ).audioFiles = new ArrayList<SoundFileInfo>( );

			if ( this.getIntent( ).hasExtra( "label_code" ) ) {
				this.getState( ).label_code = Integer.valueOf( this.getIntent( ).getStringExtra( "label_code" ) );
			}
			if ( this.getIntent( ).hasExtra( "label_name" ) )
				this.getState( ).label_name = this.getIntent( ).getStringExtra( "label_name" );
			if ( this.getIntent( ).hasExtra( "address" ) ) {
				this.getState( ).address = this.getIntent( ).getStringExtra( "address" );
			}
			if ( this.getIntent( ).hasExtra( "lat" ) ) {
				this.getState( ).lat = this.getIntent( ).getStringExtra( "lat" );
			}
			if ( this.getIntent( ).hasExtra( "lng" ) ) {
				this.getState( ).lng = this.getIntent( ).getStringExtra( "lng" );
			}
			if ( this.getIntent( ).hasExtra( "tag" ) ) {
				this.getState( ).tag = this.getIntent( ).getIntExtra( "tag" , 0 );
			}
			this.getState( ).mImageBeans = new ArrayList<ImageBean>( );
		}
		// initViews must run before initAudioViews and renderImages, because they use the views
		// and the imagesLayout it looks up.
		this.setTitle( this.getState( ).label_name );
		this.initViews( );

		this.imageOptions = new DisplayImageOptions.Builder( )
				.displayer( new RoundedBitmapDisplayer( getResources( ).getDimensionPixelSize( R.dimen.tiny_corner_radius ) ) )
				.showImageOnLoading( R.drawable.emptydate )
				.showImageOnFail( R.drawable.emptydate )
				.cacheInMemory( true )
				.cacheOnDisk( true )
				.build( );

		this.initAudioViews( );
		this.initHandler( );

		// Both lists are emptied on every creation, restores included, so the form always starts
		// with no images and no clip; the null branches cover a restored state whose lists were
		// never set.
		if ( this.getState( ).audioFiles != null )
			this.getState( ).audioFiles.clear( );
		else
			this.getState( ).audioFiles = new ArrayList<SoundFileInfo>( );
		if ( this.getState( ).mImageBeans != null )
			this.getState( ).mImageBeans.clear( );
		else
			this.getState( ).mImageBeans = new ArrayList<ImageBean>( );
		// With an empty list this draws only the add tile.
		this.renderImages( );

		this.uploadedUrls = new ArrayList<String>( );
		this.audioKey = null;

		this.uploader = new HelpApi2( this.getLifecycleTracker( ) );

		// Started early so that city is usually known by the time the user submits.
		new ReverseGeocoder( ).reverseGeocode( );
	}

	private void initViews() {
		this.pageStateView = new StateView( this , (RelativeLayout) this.findViewById( R.id.container ) );
		this.pageStateView.setState( StateView.ViewState.STATE_NULL );

		this.addressView = (TextView) this.findViewById( R.id.publish_address_content );
		this.endTimeView = (TextView) this.findViewById( R.id.publish_endtime_content );
		this.detailEdit = (EditText) this.findViewById( R.id.publish_detail_content );
		this.voiceButton = (Button) this.findViewById( R.id.publish_voice );
		this.rewardButton = (Button) this.findViewById( R.id.publish_btn_checkReward );
		this.enquiryButton = (Button) this.findViewById( R.id.publish_btn_checkEnquiry );
		this.rewardPriceEdit = (EditText) this.findViewById( R.id.publish_reward_price );
		this.goldPriceView = (TextView) this.findViewById( R.id.publish_reward_gold_price );
		this.rangeView = (TextView) this.findViewById( R.id.publish_range_content );

		this.addressLabel = (RelativeLayout) this.findViewById( R.id.publish_address_label );

		final String[] rangeItems = this.getResources( ).getStringArray( R.array.action_findout_list );
		// Both choice labels are set from the stored indexes, so the displayed text matches what
		// saveChoice recorded.
		this.rangeView.setText( rangeItems[this.getState( ).distanceRangeFlag] );
		this.rangeView.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				PaihuoFenxiangCreateActivity.this.showChoiceDialog( "选择范围" , rangeItems , PaihuoFenxiangCreateActivity.this.rangeView );
			}
		} );

		final String[] timeRanges = this.getResources( ).getStringArray( R.array.action_hour_time_range );
		this.endTimeView.setText( timeRanges[this.getState( ).timeRangeFlag] );
		this.endTimeView.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				PaihuoFenxiangCreateActivity.this.showChoiceDialog( "选择范围" , timeRanges , PaihuoFenxiangCreateActivity.this.endTimeView );
			}
		} );

		this.addressView.setText( this.getState( ).address );

		this.imagesLayout = (LinearLayout) this.findViewById( R.id.publish_imgs );

		// The form opens in enquiry mode. The two toggle handlers below always leave exactly one
		// of the pair selected, so buildSummary always sets status 1 or 2.
		this.rewardButton.setSelected( false );
		this.enquiryButton.setSelected( true );
		this.rewardPriceEdit.setEnabled( true );

		this.rewardButton.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				if ( PaihuoFenxiangCreateActivity.this.rewardButton.isSelected( ) ) {
					PaihuoFenxiangCreateActivity.this.rewardButton.setSelected( false );
					PaihuoFenxiangCreateActivity.this.enquiryButton.setSelected( true );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setEnabled( false );
				} else {
					PaihuoFenxiangCreateActivity.this.rewardButton.setSelected( true );
					PaihuoFenxiangCreateActivity.this.enquiryButton.setSelected( false );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setEnabled( true );
				}
			}
		} );

		this.enquiryButton.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				if ( PaihuoFenxiangCreateActivity.this.enquiryButton.isSelected( ) ) {
					PaihuoFenxiangCreateActivity.this.rewardButton.setSelected( true );
					PaihuoFenxiangCreateActivity.this.enquiryButton.setSelected( false );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setEnabled( true );
				} else {
					PaihuoFenxiangCreateActivity.this.rewardButton.setSelected( false );
					PaihuoFenxiangCreateActivity.this.enquiryButton.setSelected( true );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setEnabled( false );
				}
			}
		} );

		this.rewardPriceEdit.addTextChangedListener( new TextWatcher( ) {

			public void beforeTextChanged( CharSequence s , int start , int count , int after ) {
			}

			// Keeps at most one digit after the decimal point: "12.34" has two digits after the
			// dot at index 2, so it is cut to "12.3". Setting text here re-enters the watcher, and
			// the second pass finds nothing more to trim.
			public void onTextChanged( CharSequence s , int start , int before , int count ) {
				if ( s.toString( ).contains( "." ) && s.length( ) - 1 - s.toString( ).indexOf( "." ) > 1 ) {
					s = s.toString( ).subSequence( 0 , s.toString( ).indexOf( "." ) + 2 );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setText( s );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setSelection( s.length( ) );
				}
				// A lone "." becomes "0." with the cursor after it; a leading zero followed by
				// anything but a dot is cut back to "0", so typing "05" leaves "0".
				if ( s.toString( ).trim( ).substring( 0 ).equals( "." ) ) {
					String withZero = "0" + s;
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setText( withZero );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setSelection( 2 );
				} else if ( s.toString( ).startsWith( "0" ) && s.toString( ).trim( ).length( ) > 1
						&& ! s.toString( ).substring( 1 , 2 ).equals( "." ) ) {
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setText( s.subSequence( 0 , 1 ) );
					PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setSelection( 1 );
				}
			}

			public void afterTextChanged( Editable s ) {
				if ( TextUtils.isEmpty( s ) == false ) {
					if ( s.toString( ).startsWith( "." ) ) {
						PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setText( "0." );
						PaihuoFenxiangCreateActivity.this.rewardPriceEdit.setSelection( 2 );
					}
					// Re-reads the field because the watcher may have replaced the text. The shown
					// amount is the price times 10, so "12.3" shows 123.0; unparsable text shows
					// the label with no number.
					String priceText = PaihuoFenxiangCreateActivity.this.rewardPriceEdit.getText( ).toString( );
					try {
						double goldAmount = Double.valueOf( priceText ) * 10;
						PaihuoFenxiangCreateActivity.this.goldPriceView.setText( "折合微币: " + goldAmount );
					} catch( Exception e ) {
						PaihuoFenxiangCreateActivity.this.goldPriceView.setText( "折合微币: " );
					}
				}

			}
		} );

		this.addressLabel.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View view ) {
				Intent intent = new Intent( PaihuoFenxiangCreateActivity.this , ChooseAddressActivity.class );
				// Request code 1000 is matched in onActivityResult to take the chosen address and
				// coordinates.
				PaihuoFenxiangCreateActivity.this.startActivityForResult( intent , 1000 );
			}
		} );

	}

	/**
	 * Maps the form onto a HelpSummary. The coordinates are parsed from the PublishState strings
	 * with Double.valueOf, so a null string there throws. The range and end-time labels are
	 * converted back to meters and hours from their displayed text. Reward mode sends status 1
	 * with the typed price, and enquiry mode sends status 2 with price 0. The label code goes in
	 * the signup count and timeRange in the stars field.
	 */
	public HelpSummary buildSummary( List<String> files , String audio , int timeRange ) {
		HelpSummary summary = new HelpSummary( );

		summary.setCategory( city );

		summary.setName( this.getState( ).address );
		summary.setLon( Double.valueOf( this.getState( ).lat ) );
		summary.setLat( Double.valueOf( this.getState( ).lng ) );
		summary.setSignupCount( this.getState( ).label_code );

		summary.setRewardMode( SearchParams.distanceToMeters( this.rangeView.getText( ).toString( ).trim( ) ) );
		summary.setCount( SearchParams.durationToHours( this.endTimeView.getText( ).toString( ).trim( ) ) );

		if ( this.rewardButton.isSelected( ) ) {
			summary.setStatus( 1 );
			summary.setPrice( Double.valueOf( this.rewardPriceEdit.getText( ).toString( ) ) );
		} else if ( this.enquiryButton.isSelected( ) ) {
			summary.setStatus( 2 );
			summary.setPrice( 0.0 );
		}
		summary.setContent( this.detailEdit.getText( ).toString( ) );
		summary.setAudio( audio );
		summary.setImages( files );
		summary.setStars( timeRange );

		return summary;
	}

	private void submit() {
		// Blocks a second tap from starting a parallel upload chain; the flag is cleared on an
		// upload failure and in onFailure.
		if ( ! this.submitting ) {
			this.submitting = true;
			this.pageStateView.setState( StateView.ViewState.STATE_LOADING );

			// Resetting the counter and the key list makes each attempt, including a retry after a
			// failure, walk the images again from the first.
			this.getState( ).mCurrentImagesUploadCount = 0;
			this.uploadedUrls.clear( );
			this.uploadNext( );
		}
	}

	/**
	 * Returns null only when the list is empty; otherwise an index outside the list throws, which
	 * uploadNext avoids by checking the counter against the size.
	 */
	public PaihuoFenxiangCreateActivity.ImageBean getImageBean(int i) {
		if ( this.getState( ).mImageBeans != null && this.getState( ).mImageBeans.size( ) > 0 ) {
			return this.getState( ).mImageBeans.get( i );
		} else {
			return null;
		}
	}

	/**
	 * One step of the upload chain. A local image triggers a token request whose reply comes back
	 * through onResult. An image that already has a URL is added directly and the method recurses.
	 * After the images, only the first clip is considered. With two local images and one clip this
	 * makes three token requests and three uploads, then publish.
	 */
	private void uploadNext() {
		if ( this.imageRow.getChildCount( ) > 0 && this.getState( ).mCurrentImagesUploadCount < this.getState( ).mImageBeans.size( ) ) {

			PaihuoFenxiangCreateActivity.ImageBean imgBean = this.getImageBean( this.getState( ).mCurrentImagesUploadCount );
			imgBean.imagePath = StringUtils.normalizePath( imgBean.imagePath );
			if ( imgBean.getImageUrl( ) == null ) {
				this.uploader.fetchQiniuToken( null , imgBean.imagePath , new WeakReference<HttpDataManager.HttpCallback>( this ) );
			} else {
				this.getState( ).mCurrentImagesUploadCount ++;
				this.uploadedUrls.add( imgBean.getImageUrl( ) );
				this.uploadNext( );
			}
		} else {
			if ( this.getState( ).audioFiles != null && this.getState( ).audioFiles.size( ) > 0 ) {
				SoundFileInfo fileInfo = this.getState( ).audioFiles.get( 0 );

				if ( fileInfo.uploaded == false ) {
					// The clip path is passed in the audio argument and the image argument is
					// null; onResult tells image and audio replies apart by which path is set.
					this.uploader.fetchQiniuToken( fileInfo.currentSoundFilePath , null , new WeakReference<HttpDataManager.HttpCallback>( this ) );
				} else {
					this.publish( );
				}

			} else {
				this.publish( );
			}
		}
	}

	private void publish() {
		// audioKey is still null when no clip was recorded, and the clip duration travels as the
		// timeRange argument.
		HelpSummary ts = this.buildSummary( this.uploadedUrls , this.audioKey , this.audioDuration );
		this.uploader.createHelp( ts , new WeakReference<HttpDataManager.HttpCallback>( this ) );
	}

	private void uploadImage(final String token , final String path) {
		UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager( );
		// No key is given for the upload; the stored key is read back from the response. A null
		// response or a ret other than "success" counts as failure, which toasts and clears
		// submitting. A JSONException, such as a missing field, is only printed and the chain does
		// not continue.
		uploadManager.put( path , null , token , new UpCompletionHandler( ) {
			@Override
			public void complete( String key , ResponseInfo info , JSONObject res ) {

				try {
					if ( res != null && res.getString( "ret" ).equalsIgnoreCase( "success" ) ) {
						// Advancing the counter before recursing is what moves uploadNext on to
						// the next image.
						PaihuoFenxiangCreateActivity.this.getState( ).mCurrentImagesUploadCount ++;
						PaihuoFenxiangCreateActivity.this.uploadedUrls.add( res.getString( "key" ) );
						Log.d( "key:" , res.getString( "key" ) );
						PaihuoFenxiangCreateActivity.this.uploadNext( );
					} else {
						PaihuoFenxiangCreateActivity.this.showToast( "资源上传失败,请重试" );
						PaihuoFenxiangCreateActivity.this.submitting = false;
					}
				} catch( JSONException e ) {
					e.printStackTrace( );
				}

			}
		} , null );
	}

	private void uploadAudio(final String token , final String path) {
		UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager( );
		uploadManager.put( path , null , token , new UpCompletionHandler( ) {
			@Override
			public void complete( String key , ResponseInfo info , JSONObject res ) {
				try {
					if ( res != null && res.getString( "ret" ).equalsIgnoreCase( "success" ) ) {
						PaihuoFenxiangCreateActivity.this.audioKey = res.getString( "key" );

						// Marking the clip uploaded makes the following uploadNext call reach
						// publish instead of requesting another token.
						PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.get( 0 ).uploaded = true;
						PaihuoFenxiangCreateActivity.this.audioDuration = PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.get( 0 ).duration;

						Log.d( "key:" , res.getString( "key" ) );
						PaihuoFenxiangCreateActivity.this.uploadNext( );
					} else {
						PaihuoFenxiangCreateActivity.this.showToast( "资源上传失败,请重试" );
						PaihuoFenxiangCreateActivity.this.submitting = false;
					}
				} catch( JSONException e ) {
					e.printStackTrace( );
				}
			}
		} , null );
	}

	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent i ) {

		super.onActivityResult( requestCode , resultCode , i );

		// An address result needs the "address" extra; lat and lng are read without a check and
		// become null when the chooser omits them.
		if ( requestCode == 1000 && resultCode == RESULT_OK && i != null && i.hasExtra( "address" ) ) {

			this.getState( ).address = i.getStringExtra( "address" );
			this.getState( ).lat = i.getStringExtra( "lat" );
			this.getState( ).lng = i.getStringExtra( "lng" );
			this.addressView.setText( this.getState( ).address );
		}

		if ( requestCode == 1001 && resultCode == RESULT_OK && i != null && i.hasExtra( "index" ) ) {
			// The default -1 means the preview returned no usable index, and nothing is removed.
			int index = i.getIntExtra( "index" , - 1 );
			if ( index != - 1 ) {
				this.getState( ).mImageBeans.remove( index );
				this.renderImages( );
			}

		}
	}

	private void startRecording() {
		// Only one clip is allowed; the adapter count reflects the live audioFiles list.
		if ( this.audioAdapter != null && this.audioAdapter.getCount( ) > 0 ) {
			this.showToast( "只允许录制一段语音，如需重新录制，请删除原有录音" );
		} else {
			if ( AudioPlayer.getInstance( ) != null && AudioPlayer.getInstance( ).isPlaying( ) == true ) {
				AudioPlayer.getInstance( ).stop( );
			}
			this.voiceButton.setSelected( true );
            this.indicator.setVisibility( View.VISIBLE );

			try {
				// The recording goes to a temporary .spx file in app storage, while a separately
				// generated name is kept as the clip's file name for later upload.
				final File f = File.createTempFile( "tmpSound" , ".spx" , StorageUtil.getStorageDir( this ) );
				this.getState( ).mTempSoundFilePath = f.getAbsolutePath( );
				this.getState( ).mTempSoundFileName = ImageUtil.createFileName( "" , "" , "spx" );

				Log.d( "tag" , "sound file path: " + this.getState( ).mTempSoundFilePath );
				// The callback runs on the recorder's side, so it posts to the main-thread handler
				// instead of touching views directly.
				this.recorder = new AudioRecorder( this.getState( ).mTempSoundFilePath , new RecordCallback( ) {
					@Override
					public void onDurationChanged( Object info ) {
						if ( PaihuoFenxiangCreateActivity.this.audioReady == true ) {
							Message msg = PaihuoFenxiangCreateActivity.this.handler.obtainMessage( );
							msg.what = 24;
							msg.obj = PaihuoFenxiangCreateActivity.this.recorder.getDuration( );
							PaihuoFenxiangCreateActivity.this.handler.sendMessage( msg );
						}
					}
				} );
				// The recorder runs on its own thread, and setRecording(false) in logout is what
				// stops it.
				this.recordThread = new Thread( this.recorder );
				this.audioReady = false;
                this.recorder.setSensitivity( 0.0F );
                this.recorder.setRecording( true );
				this.recordThread.start( );
			} catch( IOException exception ) {
				exception.printStackTrace( );
			}
		}
	}

	/**
	 * Runs on button release, on a touch outside, and from onStop. The recorder's getDuration
	 * value is passed on as the clip length; cancelled only decides whether the "too short"
	 * message shows.
	 */
	private void logout(boolean cancelled) {
		this.voiceButton.setSelected( false );
        this.indicator.setVisibility( View.GONE );
		if ( this.recorder != null ) {
			// Reading the flag before stopping ensures onRecordFinished runs once per recording; a
			// later call, for example from onStop after the button was released, finds the
			// recorder no longer recording and only hides the indicator.
			boolean wasRecording = this.recorder.isRecording( );
			if ( wasRecording ) {
				this.recorder.setRecording( false );
			}
			if ( this.recorder.getDuration( ) >= 0.5 ) {
				this.audioReady = true;
			}
			if ( wasRecording ) {
				this.onRecordFinished( this.recorder.getDuration( ) , cancelled );
			}
		}
	}

	private void initHandler() {
		// Created in onCreate on the main thread, so messages posted from the recorder thread are
		// handled on the UI thread. Code 24 must carry a Float and code 30 an Integer, or the
		// casts throw.
		this.handler = new Handler( ) {
			@Override
			public void handleMessage( Message msg ) {
				super.handleMessage( msg );
				switch( msg.what ) {
					case 24:
						PaihuoFenxiangCreateActivity.this.showAmplitude( (Float) msg.obj );
						break;
					case 30:
						PaihuoFenxiangCreateActivity.this.setVolumeLevel( (Integer) msg.obj );
						break;
				}
			}
		};
	}

	/**
	 * The value arriving as amplitude is the recorder duration passed by logout. Below 1 the
	 * temporary file is deleted and forgotten, and the too-short toast appears only when cancelled
	 * is true, as on button release; the call from onStop stays silent.
	 */
	private void onRecordFinished(float amplitude , boolean cancelled) {

		if ( amplitude < 1 ) {
			// too short to be handled
			if ( this.getState( ).mTempSoundFilePath != null ) {
				FileUtil.deleteFile( this.getState( ).mTempSoundFilePath );
			}
			this.getState( ).mTempSoundFilePath = null;

			if ( cancelled ) {
				this.showToast( this.getString( R.string.audio_too_short ) );
			}
		} else {
			// A kept clip replaces the record button with the clip list until the clip is deleted.
			this.voiceButton.setVisibility( View.GONE );
			this.audioListView.setVisibility( View.VISIBLE );

			SoundFileInfo fileInfo = new SoundFileInfo( );
			fileInfo.currentSoundFileName = this.getState( ).mTempSoundFileName;
			fileInfo.currentSoundFilePath = this.getState( ).mTempSoundFilePath;
			fileInfo.uploaded = false;
			// The duration is truncated to whole units, so 3.7 is stored as 3 and shown as 3".
			fileInfo.duration = (int) amplitude;

			this.getState( ).audioFiles.add( fileInfo );

			// Setting the adapter again forces the custom list layout to rebuild its rows from the
			// updated list.
			this.audioListView.setAdapter( this.audioAdapter );
			this.audioAdapter.notifyDataSetChanged( );
		}
	}

	@Override
	public void onStart( FileUploader uploader , Object tag ) {

	}

	/**
	 * Part of the FileUploader listener path: the clip at the current upload index is marked done,
	 * its name is replaced by the returned URL, and uploadAudioFiles looks for the next clip still
	 * pending.
	 */
	@Override
	public void onSuccess( FileUploader uploader , String url , Object tag ) {

		Log.d( "tag" , "submit photos" );
		SoundFileInfo fileInfo = this.getState( ).audioFiles.get( this.getState( ).mCurrentUploadAudioFileIndex );
		fileInfo.uploaded = true;
		fileInfo.currentSoundFileName = url;

		this.uploadAudioFiles( );
	}

	@Override
	public void onError( FileUploader uploader , String filePath , String error , Object tag ) {

	}

	@Override
	public void onProgress( FileUploader uploader , int progress , int maxProgress , Object tag ) {

	}

	/**
	 * Starts at most one AsyncTask, for the first clip not yet uploaded, and returns; onSuccess
	 * continues with the next one. When every clip is uploaded it does nothing.
	 */
	private void uploadAudioFiles() {
		// to find the next audio to be uploaded
		for( int i = 0 ; i < this.getState( ).audioFiles.size( ) ; i ++ ) {
			if ( this.getState( ).audioFiles.get( i ).uploaded == false ) {
				this.getState( ).mCurrentUploadAudioFileIndex = i;

				// start upload it
				PaihuoFenxiangCreateActivity.AudioUploadTask task = new PaihuoFenxiangCreateActivity.AudioUploadTask( );
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
				return;
			}
		}
	}

	private void initAudioViews() {
		this.audioListView = (LinearLayoutForListView) this.findViewById( R.id.audio_file_list );
		this.audioAdapter = new PaihuoFenxiangCreateActivity.AudioFileAdapter( );
		this.audioListView.setAdapter( this.audioAdapter );
		this.audioListView.setVisibility( View.GONE );
        this.indicator = (VoiceInputIndicatorView) this.findViewById( R.id.voice_input_indicator_view );
        this.indicator.setVisibility( View.GONE );

		// The same button is looked up again here, so this touch listener is attached to the view
		// initViews found.
		this.voiceButton = (Button) this.findViewById( R.id.publish_voice );
		this.voiceButton.setOnTouchListener( new View.OnTouchListener( ) {
			@Override
			public boolean onTouch( View v , MotionEvent event ) {
				switch( event.getAction( ) ) {
					case MotionEvent.ACTION_DOWN: {
						// Stopping the parent from intercepting keeps a scrolling container from
						// taking over the gesture while the button is held.
						PaihuoFenxiangCreateActivity.this.voiceButton.getParent( ).requestDisallowInterceptTouchEvent( true );
						PaihuoFenxiangCreateActivity.this.startRecording( );
					}
						return true;
					case MotionEvent.ACTION_UP:
						PaihuoFenxiangCreateActivity.this.voiceButton.getParent( ).requestDisallowInterceptTouchEvent( true );
						// Releasing the button ends the recording with cancelled true, so a clip
						// that is too short produces the toast.
						PaihuoFenxiangCreateActivity.this.logout( true );
						return true;
					case MotionEvent.ACTION_MOVE:
						PaihuoFenxiangCreateActivity.this.voiceButton.getParent( ).requestDisallowInterceptTouchEvent( true );
						return true;
					case MotionEvent.ACTION_OUTSIDE:
						PaihuoFenxiangCreateActivity.this.logout( true );
						return true;
					default:
						return false;
				}
			}
		} );
	}

	private void deleteAudio(int i) {
		// Only the file at the given index is deleted, but the whole list is cleared, which
		// matches the one-clip rule.
		FileUtil.deleteFile( this.getState( ).audioFiles.get( i ).currentSoundFilePath );
		this.getState( ).audioFiles.clear( );
		this.audioListView.setAdapter( this.audioAdapter );
		this.audioAdapter.notifyDataSetChanged( );

		// Dropping the recorder makes a later logout, such as the one in onStop, skip the stop
		// logic.
		this.recorder = null;
	}

	private void showAmplitude(float amplitude) {
	}

     /**
      * Maps a raw level to five indicator steps: below 200 is 1, 201 to 1199 is 2, 1201 to 2399 is
      * 3, 2401 to 9999 is 4, above 10000 is 5. Values of exactly 200, 1200, 2400 or 10000 match no
      * branch and leave the indicator as it was.
      */
     private void setVolumeLevel(int amplitude) {
         if ( amplitude < 200 ) {
             indicator.setVolumeLevel( 1 );
         } else if ( amplitude > 200 && amplitude < 1200 ) {
             indicator.setVolumeLevel( 2 );
         }else if ( amplitude > 1200 && amplitude < 2400 ) {
             indicator.setVolumeLevel( 3 );
         }else if ( amplitude > 2400 && amplitude < 10000 ) {
             indicator.setVolumeLevel( 4 );
         } else if ( amplitude > 10000 ) {
             indicator.setVolumeLevel( 5 );
         }
     }


	@Override
	public void onStart( String tag ) {

	}

	@Override
	public void onResult( String key , Boolean ok , String message , Object result ) {

		// The key tells the two kinds of reply apart: the final post creation, or a token for the
		// upload chain.
		if ( key.equalsIgnoreCase( "create_paihuofenxiang" ) ) {

			this.pageStateView.setState( StateView.ViewState.STATE_NULL );
			if ( ok == true ) {
				// On success the local clip files are deleted, the new help id is returned to the
				// caller, and AppState is flagged so another screen can refresh its help map.
				this.cleanupAudioFiles( );
				Intent i = new Intent( );
				i.putExtra( "help_id" , ( (CreateHelpResult) result ).help_id );
				this.setResult( RESULT_OK , i );
				this.finish( );
				AppState.getInstance( ).refreshHelpMap = true;
				this.showToast( "您派的活已成功提交" );

				SoundPlayer.getInstance( ).playSound( 3 , 0 );
			} else {
				// Failure replies are also cast to CreateHelpResult so its code can single out
				// insufficient balance; other failures show the server message.
				if ( ( (CreateHelpResult) result ).code.equalsIgnoreCase( "insufficient_balance" ) ) {
					this.showToast( "余额不足，请充值！" );
				} else {
					this.showToast( message );
				}

			}
		} else if ( key.equalsIgnoreCase( "qinniu_token" ) ) {

			if ( ok == true ) {

				ApiResponse resp = (ApiResponse) result;
				// Which path the reply carries decides the upload kind, mirroring the arguments
				// given to fetchQiniuToken in uploadNext.
				if ( resp.imagePath != null ) {
					resp.imagePath = StringUtils.normalizePath( resp.imagePath );
					this.uploadImage( resp.token , resp.imagePath );
				} else if ( resp.audioPath != null ) {
					resp.audioPath = StringUtils.normalizePath( resp.audioPath );
					this.uploadAudio( resp.token , resp.audioPath );
				}
			} else {
				// A token failure shows a fallback text when the server gives no message.
				this.showToast( TextUtils.isEmpty( message ) ? "获取上传token失败" : message );
			}
		}
	}

	public void cleanupAudioFiles() {
		// Deletes the local file of every clip; the list itself is left as it is.
		for( int i = 0 ; i < this.getState( ).audioFiles.size( ) ; i ++ ) {
			FileUtil.deleteFile( this.getState( ).audioFiles.get( i ).currentSoundFilePath );
		}
	}

	@Override
	public void onFailure( String key , int code ) {
		// Clearing the loading view and the flag lets the user submit again after a request
		// failure.
		this.pageStateView.setState( StateView.ViewState.STATE_NULL );
		this.submitting = false;
	}

	/**
	 * Reads the live audioFiles list on every call, so after the list changes the list view must
	 * be refreshed through setAdapter or notifyDataSetChanged.
	 */
	public class AudioFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.size( );
		}

		@Override
		public Object getItem(int position) {
			return PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.get( position );
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position , View convertView , ViewGroup parent) {
			PaihuoFenxiangCreateActivity.AudioItemHolder itemHolder;
			// Inflated rows keep their holder in the tag, so recycled rows are bound again without
			// new lookups.
			if ( null == convertView ) {

				convertView = PaihuoFenxiangCreateActivity.this.getLayoutInflater( ).inflate( R.layout.audio_file_list_item , null );
				itemHolder = PaihuoFenxiangCreateActivity.this.new AudioItemHolder( convertView );
				convertView.setTag( itemHolder );
			} else {
				itemHolder = (PaihuoFenxiangCreateActivity.AudioItemHolder) convertView.getTag( );
			}

			itemHolder.bind( PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.get( position ) , position );

			return convertView;
		}

	}

	public class AudioItemHolder {

		SoundFilePlayerView playerView;

		public AudioItemHolder(View v) {
			this.playerView = (SoundFilePlayerView) v.findViewById( R.id.sound_player_view );
		}

		/**
		 * Sizes the clip bubble by duration. The base width is the record button's width minus
		 * 80dp. Clips of up to 40 units get that share of it, and 130dp is the floor. At density 2
		 * with a 600px button the base is 440px: a clip of 10 gives 110px and is raised to 260px,
		 * while a clip of 30 gives 330px.
		 */
		public void bind(final SoundFileInfo fileInfo , final int position) {
			int duration = fileInfo.duration;
			String durationStr = duration + "";

			Log.i( "tag" , "duration: " + durationStr );
			this.playerView.soundButton.setText( durationStr + "\"" );
			float density = ScreenUtil.getDensity( PaihuoFenxiangCreateActivity.this );
			int maxWidth = voiceButton.getWidth( ) - (int) ( 80 * density );
			Log.i( "tag" , "maxWidth: " + maxWidth );

			int defaultWidth = (int) ( 130 * density );
			if ( duration <= 40 ) {
				maxWidth = maxWidth * duration / 40;
			}
			Log.i( "tag" , "width: " + maxWidth );
			if ( maxWidth < 130 * density ) {
				maxWidth = (int) ( 130 * density );
			}
			ViewGroup.LayoutParams layoutParams = this.playerView.getLayoutParams( );
			layoutParams.width = maxWidth;
			this.playerView.setLayoutParams( layoutParams );

			// The delete dialog lists yes then no; only index 0 deletes the clip and brings the
			// record button back.
			this.playerView.deleteButton.setOnClickListener( new View.OnClickListener( ) {
				@Override
				public void onClick( View v ) {
					final String[] items = { PaihuoFenxiangCreateActivity.this.getString( R.string.yes ) , PaihuoFenxiangCreateActivity.this.getString( R.string.no ) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>( PaihuoFenxiangCreateActivity.this , R.layout.pick_image_dialog_item , items );

					AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( PaihuoFenxiangCreateActivity.this , android.R.style.Theme_Holo_Light_Dialog ) );
					builder.setTitle( PaihuoFenxiangCreateActivity.this.getString( R.string.delete ) );

					builder.setAdapter( adapter , new DialogInterface.OnClickListener( ) {

						@Override
						public void onClick(DialogInterface dialog , int which) {

							if ( which == 0 ) {
								PaihuoFenxiangCreateActivity.this.deleteAudio( position );
								PaihuoFenxiangCreateActivity.this.voiceButton.setVisibility( View.VISIBLE );
								PaihuoFenxiangCreateActivity.this.audioListView.setVisibility( View.GONE );
							} else {
								dialog.cancel( );
							}

						}
					} );

					builder.create( ).show( );
				}
			} );

			this.playerView.soundButton.setOnClickListener( new View.OnClickListener( ) {
				@Override
				public void onClick( View v ) {

					// A tap while anything is playing only stops playback; otherwise this row's
					// file is handed to its player view.
					if ( AudioPlayer.getInstance( ) != null && AudioPlayer.getInstance( ).isPlaying( ) ) {
						AudioPlayer.getInstance( ).stop( );
					} else {
						AudioItemHolder.this.playerView.setSoundSource( fileInfo.currentSoundFilePath );
					}
				}
			} );
		}

	}

	/**
	 * A non-null imageUrl means the picture is already remote and uploadNext reuses it;
	 * setImagePath clears the URL so that a newly picked picture is uploaded.
	 */
	static class ImageBean implements Serializable {

		private String imagePath = "";
		private String thumbImagePath = "";
		private String imageUrl = "";

		public ImageBean() {
		}

		public String getImagePath() {
			return this.imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imageUrl = null;
			this.imagePath = imagePath;
		}

		public String getImageUrl() {
			return this.imageUrl;
		}

		public void setImageUrl(String url) {
			this.imageUrl = url;
		}

		public void setThumbImagePath(String thumbImagePath) {
			this.thumbImagePath = thumbImagePath;
		}

	}

	/**
	 * Uploads the clip at mCurrentUploadAudioFileIndex on the thread pool as an "audio" part with
	 * type audio/spx, reporting to this activity's onSuccess; it also replaces mTempSoundFilePath
	 * with a generated name.
	 */
	private class AudioUploadTask extends AsyncTask<Void , Void , Void> {

		protected Void doUpload(Void... params) {

			PaihuoFenxiangCreateActivity.this.getState( ).mTempSoundFilePath = ImageUtil.createFileName( "" , "" , "spx" );

			SoundFileInfo fileInfo = PaihuoFenxiangCreateActivity.this.getState( ).audioFiles.get( PaihuoFenxiangCreateActivity.this.getState( ).mCurrentUploadAudioFileIndex );
			new FileUploader( fileInfo.currentSoundFilePath , fileInfo.currentSoundFileName , "http://upload.example/apiv1/audio/upload" ,
					PaihuoFenxiangCreateActivity.this ).upload( this , "audio" , "audio/spx" );

			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return this.doUpload( params );
		}

	}

	private class ReverseGeocoder implements GeocodeSearch.OnGeocodeSearchListener {
		private GeocodeSearch geocodeSearch = null;

		/**
		 * Each call builds a new search object and refreshes the coordinates first, then asks for
		 * the address within 2000 meters of that point.
		 */
		public void reverseGeocode() {

			this.geocodeSearch = new GeocodeSearch( PaihuoFenxiangCreateActivity.this );
			this.geocodeSearch.setOnGeocodeSearchListener( this );
			PaihuoFenxiangCreateActivity.this.deleteTempFile( );
			RegeocodeQuery regeocodeQuery = new RegeocodeQuery( new LatLonPoint( PaihuoFenxiangCreateActivity.this.lat , PaihuoFenxiangCreateActivity.this.lng ) , 2000 , GeocodeSearch.AMAP );

			this.geocodeSearch.getFromLocationAsyn( regeocodeQuery );
		}

		@Override
		public void onGeocodeSearched(GeocodeResult arg0 , int arg1) {

		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult regeocodeResult , int rCode) {

			// Only a result with code 0 and a formatted address updates city; any other result
			// leaves the earlier value, possibly empty, in place.
			if ( regeocodeResult != null && rCode == 0 && regeocodeResult.getRegeocodeAddress( ) != null && regeocodeResult.getRegeocodeAddress( ).getFormatAddress( ) != null ) {

				PaihuoFenxiangCreateActivity.this.city = regeocodeResult.getRegeocodeAddress( ).getCity( );
				if ( TextUtils.isEmpty( PaihuoFenxiangCreateActivity.this.city ) )
					PaihuoFenxiangCreateActivity.this.city = regeocodeResult.getRegeocodeAddress( ).getProvince( );
				PaihuoFenxiangCreateActivity.this.city = PaihuoFenxiangCreateActivity.this.city.trim( );
			}
		}
	}

	@Override
	protected void onImagePicked( Bitmap bitmap , String imgPath ) {
		super.onImagePicked( bitmap , imgPath );

		ImageBean bean = new ImageBean( );
		bean.setImagePath( imgPath );
		// No count check is made here; the five-image limit comes from renderImages hiding the add
		// tile.
		this.getState( ).mImageBeans.add( bean );
		this.renderImages( );
	}

	private void layoutImageView(ImageView imgView) {
		DisplayMetrics metrics = new DisplayMetrics( );
		this.getWindowManager( ).getDefaultDisplay( ).getMetrics( metrics );
		int screenWidth = metrics.widthPixels;
		float density = metrics.density;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0 , 0 );
		// Five square tiles share the screen width after 20dp of padding and 105dp of other
		// spacing are taken off, with a 10dp right margin each; on a 1080px screen at density 3
		// each tile is (1080 - 60 - 315) / 5 = 141px.
		params.width = (int) ( ( screenWidth - 20 * density - 105 * density ) / 5 );
		params.height = params.width;
		params.rightMargin = (int) ( 10 * density );
		imgView.setLayoutParams( params );
		imgView.setScaleType( ImageView.ScaleType.CENTER_CROP );
	}

	private void showChoiceDialog(String title , final String[] items , final View target) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this , R.layout.rangedialog , items );

		AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper( this , android.R.style.Theme_Holo_Light_Dialog ) );
		builder.setTitle( title );

		builder.setAdapter( adapter , new DialogInterface.OnClickListener( ) {

			@Override
			public void onClick(DialogInterface dialog , int which) {

				// The chosen label is written into the clicked view, and its index is stored by
				// view id so the form rebuilds the same text from state.
				if ( target instanceof EditText ) {
					( (EditText) target ).setText( items[which] );
				} else if ( target instanceof TextView ) {
					( (TextView) target ).setText( items[which] );
				}

				PaihuoFenxiangCreateActivity.this.saveChoice( target.getId( ) , which );
			}
		} );

		builder.create( ).show( );
	}

	private void saveChoice(int id , int choice) {
		// Ids other than the end-time and range views are ignored.
		if ( id == R.id.publish_endtime_content ) {
			// to save time choice
			this.getState( ).timeRangeFlag = choice;
		} else if ( id == R.id.publish_range_content ) {
			// to save distance range choice
			this.getState( ).distanceRangeFlag = choice;

		}
	}
}
