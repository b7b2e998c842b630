/*
 * Serializable holder for the device width and action bar height in dp, plus the display density.
 * Multiplying a dp value by the density gives pixels; for example, 360 dp at a density of 2.0 is
 * 720 px.
 */
package merchant.session;

import java.io.Serializable;

public class ScreenInfo implements Serializable {
	private float mDeviceWidthInDP;
	private float mActionBarHeightInDP;
	private float mDensity;

	public float getDeviceWidthInDP() {
		return mDeviceWidthInDP;
	}

	public void setDeviceWidthInDP(float deviceWidthInDP) {
		this.mDeviceWidthInDP = deviceWidthInDP;
	}

	public float getActionBarHeightInDP() {
		return mActionBarHeightInDP;
	}

	public void setActionBarHeightInDP(float actionBarHeight) {
		this.mActionBarHeightInDP = actionBarHeight;
	}

	public float getDensity() {
		return mDensity;
	}

	public void setDensity(float density) {
		this.mDensity = density;
	}

}
