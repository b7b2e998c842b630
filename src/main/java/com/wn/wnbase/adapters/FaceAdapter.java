/*
 * Backs a grid of emoji faces, each cell showing the drawable whose resource id its item carries.
 * getView tells apart three cases: the delete icon, an empty filler cell, and a real face. A real
 * face also stores its item in the icon's tag.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import com.wn.merchant.R;
import merchant.chat.ValueHolder;

/**
 * 表情主要列表适配器
 */
public class FaceAdapter extends BaseAdapter {
    /**
     * Taken from the list size once in the constructor; items added or removed later are not
     * reflected.
     */
    private int count = 0;// 表情总数
    private List<ValueHolder> faces;
    private LayoutInflater inflater;

    public FaceAdapter(Context ctx, List<ValueHolder> faces) {
        inflater = LayoutInflater.from(ctx);
        this.faces = faces;
        count = faces.size();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class FaceViewHolder {
        public ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ValueHolder holder = (ValueHolder) getItem(position);
        FaceViewHolder faceHolder;
        if (convertView == null) {
            faceHolder = new FaceViewHolder();
            convertView = inflater.inflate(R.layout.item_face, null);
            faceHolder.icon = (ImageView) convertView.findViewById(R.id.item_iv_face);
            convertView.setTag(faceHolder);
        } else {
            faceHolder = (FaceViewHolder) convertView.getTag();
        }
        // Checked first, so the delete icon shows whatever its text is.
        if (holder.getNumber() == R.drawable.face_del_icon) {
            convertView.setBackgroundDrawable(null);
            faceHolder.icon.setImageResource(holder.getNumber());
        } else if (TextUtils.isEmpty(holder.getText())) {
            convertView.setBackgroundDrawable(null);
            faceHolder.icon.setImageDrawable(null);
        } else {
            // Only real faces set the icon's tag. Delete and blank cells keep whatever tag a
            // recycled view last had.
            faceHolder.icon.setTag(holder);
            faceHolder.icon.setImageResource(holder.getNumber());
        }
        return convertView;
    }
}
