/*
 * Wraps a Bitmap so that objects holding it can pass through Java serialization. The bitmap field
 * is transient, so writeObject writes it as a PNG byte array after the default fields, and
 * readObject reads it back in the same order and decodes it. A missing bitmap, or one that fails
 * to compress, is written as null and comes back as null.
 */
package com.wn.wnbase.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 可序列化图片，用于使带图片的对象能进行序列化在Activity之间传递
 *
 */
public class SerializableBitmap implements Serializable {

    public transient Bitmap bitmap;

    public SerializableBitmap() {
    }

    public SerializableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        //将非transient的字段写入流中
        out.defaultWriteObject();
        byte[] bytes = null;
        if (bitmap != null) {
            // 将Bitmap转换成字节数组并输出
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)) {
                bytes = byteStream.toByteArray();
            }
        }
        out.writeObject(bytes);
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        byte[] bytes = (byte[]) inputStream.readObject();
        // A null or empty array leaves the bitmap null.
        if (bytes != null && bytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

}
