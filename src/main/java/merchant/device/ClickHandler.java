/*
 * Routes a click on a promoted item to one of three actions. If the package in promoter.u is
 * already installed, it opens a market page or URL. Otherwise the action code promoter.h chooses
 * between starting a download and opening a browser. Each path builds a tracking event from a
 * clone of the entity, with its own type and source values, before it acts.
 */
package merchant.device;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alimama.mobile.csdk.umupdate.models.MMEntity;
import com.alimama.mobile.csdk.umupdate.models.Promoter;

import merchant.core.SdkManager;
import merchant.track.TrackEvent.EventBuilder;

public class ClickHandler {
	public static void dispatchClick(Promoter promoter, MMEntity entity, boolean isDX, int position) {
		MMEntity mmEntity = null;
		try {
			// If cloning fails, mmEntity stays null, and that null is what the event builders
			// receive.
			mmEntity = (MMEntity) entity.clone();
		} catch (CloneNotSupportedException e) {
		}

		boolean isInstalled = SdkManager.getInstance().getDeviceProvider().isPackageInstalled(promoter.u);
		if (isInstalled)
			openMarket(mmEntity, promoter, position);
		else {
			int actionType = promoter.h;

			// With isDX set, code 0 is treated as 1; both land in startDownload.
			if (isDX && actionType == 0)
				actionType = 1;

			// Codes 0 and 1 download and codes 2 to 4 open a browser. Any other code only shows a
			// short toast and builds no event.
			switch (actionType) {
			case 0:
			case 1:
				startDownload(mmEntity, promoter, position);
				break;
			case 2:
			case 3:
			case 4:
				openBrowser(mmEntity, promoter, position);
				break;
			default:
				Toast.makeText(SdkManager.getInstance().getContext(), "不支持该点击.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void startDownload(MMEntity mmEntity, Promoter promoter, int position) {
		new DownloadTask(promoter, new EventBuilder(mmEntity).withType(7).withPosition(position).withSource(3).withPromoters(new Promoter[]{promoter})).start();
	}

	private static void openBrowser(MMEntity mmEntity, Promoter promoter, int position) {
		new EventBuilder(mmEntity).withType(2).withPosition(position).withSource(3).withPromoters(new Promoter[]{promoter}).build().send();

		// The event is sent before the browser launch, so it goes out even when no activity can
		// handle the URL.
		try {
			String url = promoter.q;

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			SdkManager.getInstance().getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.logWarning(SdkConfig.packageName, e.toString());
			Toast.makeText(SdkManager.getInstance().getContext(), "无法找到浏览器.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void openMarket(MMEntity entity, Promoter promoter, int position) {
		new EventBuilder(entity).withType(5).withPosition(position).withSource(0).withPromoters(new Promoter[]{promoter}).build().send();
		
		 // A non-empty promoter.s URL takes precedence; otherwise the market is opened for the
		 // package name in promoter.u.
		 if (!TextUtils.isEmpty(promoter.s)) {
	            MarketLauncher.launchUrl(SdkManager.getInstance().getContext(), promoter.s);
	     } else {
	            MarketLauncher.launchMarket(SdkManager.getInstance().getContext(), promoter.u);
	     }
	}
}
