/*
 * Draws a bitmap clipped to a circle by filling a circle centred in the bounds with an
 * anti-aliased paint that uses a clamped bitmap shader. Each bounds change recomputes the shader
 * scale and the radius, so draw only uses state prepared in onBoundsChange.
 */
package merchant.applicant;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {
	protected final Paint paint;
	protected final BitmapShader shader;
	protected final int borderWidth;

	protected Bitmap bitmap;
	protected float radius;

	public CircleBitmapDrawable(Bitmap bitmap, int borderWidth) {
		this.borderWidth = borderWidth;

		this.bitmap = bitmap;

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		updateShaderMatrix();
		updateRadius();
	}

    @Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(getBounds().width() / 2f, getBounds().height() / 2f, radius, paint);
	}

	@Override
    public int getOpacity() {
		// Translucent because the area outside the circle stays transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	public void updateShaderMatrix() {
		Rect bounds = getBounds();

		if (bounds == null) {
			return;
		}

		Matrix matrix = new Matrix();

		float scaleX = (float) bounds.width() / bitmap.getWidth();
		float scaleY = (float) bounds.height() / bitmap.getHeight();
		// Both axes use the larger ratio, so the bitmap covers the bounds from the top-left with
		// no translation. For example, 100x100 bounds and a 50x200 bitmap give scaleX 2 and scaleY
		// 0.5, so the scale is 2 and only the top of the 100x400 image shows.
		float scale = scaleX > scaleY ? scaleX : scaleY;
		matrix.postScale(scale, scale);

		shader.setLocalMatrix(matrix);
	}

	public void updateRadius() {
		Rect bounds = getBounds();
		// The radius is half the shorter side minus borderWidth. For example, 120x80 bounds with a
		// border of 4 give 40 - 4 = 36, and the ring outside the circle is not painted.
		radius = bounds.width() < bounds.height() ? bounds.width() / 2f - borderWidth : bounds.height() / 2f
				- borderWidth;
	}
}
