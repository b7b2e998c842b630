package com.wn.wnbase.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Checkable wrapper of android.widget.LinearLayout.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Merged into the drawable state while checked, so state_checked selectors in the background
     * match.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    /**
     * Default Constructor.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public CheckableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Children are synced as they are added, so ones added after setChecked still match this
     * layout.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // directly set all checkable children to the internal checked value
        updateChildChecked(child);

        // delegate the actual adding to the super class
        super.addView(child, index, params);
    }

    private void updateChildChecked(View view)
            throws IllegalStateException {
        // if the view is checkable check it, too
        if (view instanceof Checkable) {
            Checkable checkable = (Checkable) view;
            checkable.setChecked(checked);
        }
    }

    /**
     * The extra slot requested here is the room mergeDrawableStates needs for state_checked.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // increase the number of available states
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        // if the view is checked, add the state CHECKED to the array
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the state and pushes it to the children. Setting the same
        // value leaves a child that was changed on its own untouched.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child instanceof Checkable) {
                    Checkable checkable = (Checkable) child;
                    checkable.setChecked(checked);
                }
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
