/*
 * Starts CaptureActivity from a button and shows the scan result it returns: the "result" text
 * extra and the "bitmap" parcelable extra.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;

public class ScanQRCodeActivity extends BaseActivity {
	private TextView resultView;
	private ImageView qrCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_page_scan_qr_code);
		setupActionBar();

		setTitle(this.getString(R.string.scan_qr_code));

		resultView = (TextView) findViewById(R.id.result);
		qrCodeView = (ImageView) findViewById(R.id.qrcode_bitmap);
		Button startScanBtn = (Button) findViewById(R.id.scan_qr_code);
		startScanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(ScanQRCodeActivity.this, CaptureActivity.class);
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 links this launch to the matching case in onActivityResult.
				startActivityForResult(openCameraIntent, 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// The views are updated only on RESULT_OK, so a cancelled scan leaves the last
				// result on screen.
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					resultView.setText(bundle.getString("result"));
					Bitmap mBitmap = data.getParcelableExtra("bitmap");
					qrCodeView.setImageBitmap(mBitmap);
				}
				break;
		}
	}
}
