/*
 * Reads the emoji asset as UTF-8 text and returns its lines in order for EmojiManager to parse; an
 * I/O failure returns null, and an empty file returns an empty list.
 */
package merchant.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiReader {
    public static List<String> readEmojiAssets(Context context) {
        List<String> emojis;
        // try-with-resources closes the reader and the stream even when reading fails.
        try (InputStream in = context.getResources().getAssets().open("emoji");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            emojis = new ArrayList<>();
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                emojis.add(strLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
            emojis = null;
        }
        return emojis;
    }
}
