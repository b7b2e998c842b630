/*
 * Shows a ticket code as text with a QR image of it drawn above the text. The code is read from
 * the "cdk" argument only on first creation and is then kept in the persistent state. onCreateView
 * displays it, and createQrBitmap encodes a small JSON object carrying the code under biz_no into
 * a square bitmap whose side comes from dpToPx.
 */
package com.wn.wnbase.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.wn.merchant.R;
import com.google.zxing.qrcode.QRCodeWriter;

public class TicketQrFragment extends BaseFragment {

	/**
	 * Holds the ticket code. onCreate fills it only when there is no saved instance state, so a
	 * recreated fragment relies on this state for the code.
	 */
	protected static class TicketQrState extends PersistentState {
		private String cdk;
	}
	public TicketQrState getState() {
		return (TicketQrState) getPersistentState();
	}
	@Override
	protected PersistentState createPersistentState() {
		return new TicketQrState();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getState().cdk = getArguments().getString("cdk");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_ticket_cdk_qr, container, false);
		TextView tv_ticket = (TextView)view.findViewById(R.id.ticket_item);
		tv_ticket.setText(getState().cdk);
		Bitmap bitmap = createQrBitmap();
		Drawable dr = new BitmapDrawable(getResources(), bitmap);
		// setCompoundDrawables does not draw a drawable that has no bounds, so the bounds are set
		// to its minimum size here.
		dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
		tv_ticket.setCompoundDrawables(null, dr, null, null);
		return view;
	}
	
	private Bitmap createQrBitmap() {
		try {
			QRCodeWriter qr = new QRCodeWriter();
			int w = dpToPx(200);
			int h = dpToPx(200);
			BitMatrix grid = qr.encode("{\"function\":\"scanVoucherQR\",\"biz_no\":\"" + getState().cdk + "\"}", BarcodeFormat.QR_CODE, w, h);
			Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
			hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Pixels are stored row by row: column i and row j map to index i + w*j, which matches
			// the stride w passed to setPixels.
			int[] pixels = new int[w * h];
			for (int i=0; i<w; i++) {
				for (int j=0; j<h; j++) {
					pixels[i + w * j] = grid.get(i, j) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (WriterException e) {
			return null;
		}
	}
	
	public int dpToPx(int dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds a positive value to the nearest pixel. For example,
		// 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, stored as 5.
		return (int) (dp * scale + 0.5f);
	}
}
