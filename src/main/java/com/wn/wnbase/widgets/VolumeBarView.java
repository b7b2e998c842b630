/*
 * Draws a vertical dashed white line whose length follows the last volume level and that grows up
 * from the bottom edge. The level is divided by barScale and scaled to the canvas height, so a
 * level of 2.5 on a 200 px canvas gives a 100 px line, and any level of 5 or more fills the whole
 * height.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.wn.wnbase.util.ScreenUtil;

public class VolumeBarView extends View {

    private Path path;
    private int width;
    private int height;
    private static float barScale = 5;
    private double volumeLevel;

    public VolumeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVolumeLevel(double v) {
        volumeLevel = v;
    }

    @Override
    public void onDraw(Canvas canvas) {
        height = canvas.getHeight();
        width = canvas.getWidth();

        float endLocationY = (float) volumeLevel / barScale * height;
        if (endLocationY > height)
            endLocationY = height;
        // create new path
        path = new Path();
        path.moveTo(width / 2, 0);
        path.lineTo(width / 2, endLocationY);
        // create paint
        Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        // The stroke is 8 dp, turned into pixels with the screen density.
        paint.setStrokeWidth(8 * ScreenUtil.getDensity(getContext()));
        // Rotating 180 degrees about the centre makes the line drawn down from the top appear to
        // rise from the bottom.
        canvas.rotate(180, width / 2, height / 2);
        // draw the path on the canvas
        canvas.drawPath(path, paint);
    }
}
