/*
 * Builds color state lists and rounded-rectangle drawables for widgets. Both shape builders get
 * their corners from createCornerRadii, which turns a 4-bit corner mask into the eight-value
 * radius array RoundRectShape expects; createGradientDrawable fixes the radius at 18 while
 * createRoundRectDrawable takes it as a parameter. createStateDrawable and createColorStateList
 * rely on Android's first-match rule, so the order of their entries decides which drawable or
 * color wins.
 */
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

	public static ColorStateList createColorStateList(int normal, int pressed) {
		// Focused reuses the pressed color and disabled reuses the normal color.
		return createColorStateList(normal, pressed, pressed, normal);
	}

	public static ColorStateList createColorStateList(int normal, int pressed, int focused,
			int disabled) {
		// Colors pair by index with the state sets below, and the first matching set wins, so
		// pressed beats focused and the empty set at the end catches anything left. Example: an
		// enabled view that is neither pressed nor focused fails the first two sets, matches
		// {enabled} and gets normal.
		int colors[] = { pressed, focused, normal, focused, disabled, disabled };
		int states[][] = { new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new int[] {
				android.R.attr.state_enabled, android.R.attr.state_focused }, new int[] { android.R.attr.state_enabled }, new int[] {
				android.R.attr.state_focused }, new int[] { android.R.attr.state_window_focused }, new int[0] };
		return new ColorStateList(states, colors);
	}

	public static Drawable createGradientDrawable(int corners, int colors[],
			float positions[], float x0, float y0,
			float x1, float y1) {
		// Radius is fixed at 18 for every selected corner, unlike createRoundRectDrawable.
		float radii[] = createCornerRadii(corners, 18F);
		RoundRectShape shape = new RoundRectShape(radii, null, null);
		ShapeDrawable drawable = new ShapeDrawable(shape);
		// CLAMP repeats the end colors outside the span from x0,y0 to x1,y1; when positions is
		// given its length must match colors.
		LinearGradient gradient = new LinearGradient(x0, y0, x1, y1, colors,
				positions, Shader.TileMode.CLAMP);
		drawable.getPaint().setShader(gradient);
		return drawable;
	}

	public static Drawable createStateDrawable(Drawable normal,
			Drawable pressed, Drawable disabled, Drawable checked) {
		// States are matched in insertion order, so the enabled+pressed and enabled+focused
		// entries must come before plain enabled, or normal would always win.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(enabledPressedState, pressed);
		drawable.addState(enabledFocusedState, pressed);
		if (checked != null)
			drawable.addState(enabledCheckedState, checked);
		drawable.addState(enabledState, normal);
		// Reached only by a focused view that is not enabled, which then also shows the pressed
		// drawable.
		drawable.addState(focusedState, pressed);
		if (disabled != null)
			drawable.addState(disabledState, disabled);
		return drawable;
	}

	// each set bit of corners (1, 2, 4, 8) rounds one corner with radius
	private static float[] createCornerRadii(int corners, float radius) {
		// RoundRectShape reads x,y radius pairs clockwise from top-left, so bit 1 is top-left, 2
		// top-right, 4 bottom-right and 8 bottom-left. Example: corners 3 fills indices 0 to 3 and
		// rounds both top corners.
		float radii[] = new float[8];
		Arrays.fill(radii, 0.0F);
		if (corners != 0) {
			if ((corners & 1) != 0) {
				radii[1] = radius;
				radii[0] = radius;
			}
			if ((corners & 2) != 0) {
				radii[3] = radius;
				radii[2] = radius;
			}
			if ((corners & 4) != 0) {
				radii[5] = radius;
				radii[4] = radius;
			}
			if ((corners & 8) != 0) {
				radii[7] = radius;
				radii[6] = radius;
			}
		}
		return radii;
	}

	public static ShapeDrawable createRoundRectDrawable(int color, int corners, float radius) {
		float radii[] = createCornerRadii(corners, radius);
		RoundRectShape shape = new RoundRectShape(radii, null, null);
		ShapeDrawable drawable = new ShapeDrawable(shape);
		// With FILL_AND_STROKE, the 1-pixel stroke paints half its width beyond the outline as
		// well as filling the inside.
		drawable.getPaint().setStrokeWidth(1.0F);
		drawable.getPaint().setColor(color);
		drawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		return drawable;
	}
}
