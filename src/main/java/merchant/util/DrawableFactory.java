package merchant.util;

import android.content.res.ColorStateList;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public final class DrawableFactory {
	private static final int enabledState[] = { android.R.attr.state_enabled };
	private static final int focusedState[] = { android.R.attr.state_focused };
	private static final int disabledState[] = { -android.R.attr.state_enabled };
	private static final int enabledPressedState[] = { android.R.attr.state_enabled, android.R.attr.state_pressed };
	private static final int enabledFocusedState[] = { android.R.attr.state_enabled, android.R.attr.state_focused };
	private static final int enabledCheckedState[] = { android.R.attr.state_enabled, android.R.attr.state_checked };

	public DrawableFactory() {
	}

	public static ColorStateList createColorStateList(int i, int j) {
		return createColorStateList(i, j, j, i);
	}

	public static ColorStateList createColorStateList(int i, int j, int k,
			int l) {
		int ai[] = { j, k, i, k, l, l };
		int ai2[][] = { new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new int[] {
				android.R.attr.state_enabled, android.R.attr.state_focused }, new int[] { android.R.attr.state_enabled }, new int[] {
				android.R.attr.state_focused }, new int[] { android.R.attr.state_window_focused }, new int[0] };
		return new ColorStateList(ai2, ai);
	}

	public static Drawable createGradientDrawable(int i, int ai[],
			float af[], float f, float f1,
			float f2, float f3) {
		float af1[] = createCornerRadii(i, 18F);
		RoundRectShape roundrectshape = new RoundRectShape(af1, null, null);
		ShapeDrawable shapedrawable = new ShapeDrawable(roundrectshape);
		LinearGradient lineargradient = new LinearGradient(f, f1, f2, f3, ai,
				af, Shader.TileMode.CLAMP);
		shapedrawable.getPaint().setShader(lineargradient);
		return shapedrawable;
	}

	public static Drawable createStateDrawable(Drawable drawable,
			Drawable drawable1, Drawable drawable2, Drawable drawable3) {
		StateListDrawable statelistdrawable = new StateListDrawable();
		statelistdrawable.addState(enabledPressedState, drawable1);
		statelistdrawable.addState(enabledFocusedState, drawable1);
		if (drawable3 != null)
			statelistdrawable.addState(enabledCheckedState, drawable3);
		statelistdrawable.addState(enabledState, drawable);
		statelistdrawable.addState(focusedState, drawable1);
		if (drawable2 != null)
			statelistdrawable.addState(disabledState, drawable2);
		return statelistdrawable;
	}

	// each set bit of i (1, 2, 4, 8) rounds one corner with radius f
	private static float[] createCornerRadii(int i, float f) {
		float af[] = new float[8];
		Arrays.fill(af, 0.0F);
		if (i != 0) {
			if ((i & 1) != 0) {
				af[1] = f;
				af[0] = f;
			}
			if ((i & 2) != 0) {
				af[3] = f;
				af[2] = f;
			}
			if ((i & 4) != 0) {
				af[5] = f;
				af[4] = f;
			}
			if ((i & 8) != 0) {
				af[7] = f;
				af[6] = f;
			}
		}
		return af;
	}

	public static ShapeDrawable createRoundRectDrawable(int i, int i1, float f) {
		float af[] = createCornerRadii(i1, f);
		RoundRectShape roundrectshape = new RoundRectShape(af, null, null);
		ShapeDrawable shapedrawable = new ShapeDrawable(roundrectshape);
		shapedrawable.getPaint().setStrokeWidth(1.0F);
		shapedrawable.getPaint().setColor(i);
		shapedrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		return shapedrawable;
	}
}
