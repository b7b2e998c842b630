/*
 * Keeps one shared table that maps emoji text codes to drawable names, loaded from the emoji
 * asset. It uses that table to turn bracketed codes in chat text into image spans, and to split
 * the resolvable emojis into fixed-size picker pages. loadEmojis must run before
 * buildExpressionText can find anything, because the map starts empty. loadEmojis also fills
 * emojiList and the public emojiPages. Each page holds twenty entries, padded with empty holders,
 * plus a trailing delete button.
 */
package merchant.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import merchant.chat.ValueHolder;
import com.wn.merchant.R;

public class EmojiManager {

    private static EmojiManager instance;
    /**
     * Maps each emoji code, as written in chat text, to the drawable name taken from its asset
     * line.
     */
    private HashMap<String, String> expressionToResource = new HashMap<>();
    private List<ValueHolder> emojiList = new ArrayList<>();
    public List<List<ValueHolder>> emojiPages = new ArrayList<>();
    /**
     * Twenty picker slots per page; buildEmojiPage adds one more slot for the delete button, so
     * every page has 21 entries.
     */
    private int pageSize = 20;

    public static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }

        return instance;
    }

    private EmojiManager() {
    }

    public SpannableString buildExpressionText(Context context, String expression) {
        SpannableString spannableString = new SpannableString(expression);
        // Matches any bracketed run such as [smile]; only the map decides whether a match becomes
        // an image, so unknown codes stay as plain text.
        Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE); // 正则表达式，用来判断消息内是否有表情
        try {
            // A failure while decoding is logged, and the string comes back with whatever spans
            // were set before the failure.
            applyExpressionSpans(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealExpression", String.valueOf(e.getMessage()));
        }
        return spannableString;
    }

    public SpannableString buildEmojiSpan(Context context, int emotion, String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            // emotion is a drawable resource id; the image replaces the whole content and is
            // scaled to a square of chat_message_emoji_size.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), emotion);
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_size),
                    context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_size),
                    true);
            ImageSpan imageSpan = new ImageSpan(context, bitmap);
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(imageSpan, 0, content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableString;
        }
    }

    /**
     * Spans the first mapped match at or after start, recurses from that match's end and then
     * stops this scan, so each recursion level spans one emoji. Example: in "a[x]b[y]" with both
     * codes mapped, the first call spans [x] at 1..4, and the recursion with start 4 skips [x] and
     * spans [y] at 5..8.
     */
    private void applyExpressionSpans(Context context, SpannableString spannableString, Pattern patten, int start) throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            String value = expressionToResource.get(key);
            if (!TextUtils.isEmpty(value)) {
                int res = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                // getIdentifier returns 0 when the package has no drawable of that name, so the
                // code stays text and the scan moves on.
                if (res == 0) {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res);
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_image_size),
                        context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_image_size),
                        true);
                ImageSpan imageSpan = new ImageSpan(bitmap);
                int end = matcher.start() + key.length();
                spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 对SpanableString进行setSpan，让指定范围的文本显示的是图片
                if (end < spannableString.length()) { // 如果整个字符串还未验证完，则继续。。
                    applyExpressionSpans(context, spannableString, patten, end);
                }
                break;
            }
        }
    }

    public void loadEmojis(Context context) {
        List<String> list = EmojiReader.readEmojiAssets(context);
        parseEmojiEntries(list, context);
    }

    private void parseEmojiEntries(List<String> list, Context context) {
        if (list != null) {
            try {
                ValueHolder holder;
                for (String raw : list) {
                    String[] arr = raw.split(",");
                    String face = arr[0].substring(0, arr[0].lastIndexOf("."));
                    String chinese = arr[1];
                    // The code is mapped even when no drawable exists; buildExpressionText then
                    // skips it because getIdentifier returns 0.
                    expressionToResource.put(chinese, face);                 // 将表情的键值对放到expressionToResource中
                    int res = context.getResources().getIdentifier(face, "drawable", context.getPackageName());
                    // Only emojis with a real drawable enter the picker list, so the page count
                    // follows the resolved count, not the line count.
                    if (res != 0) {
                        holder = new ValueHolder();
                        holder.setNumber(res);
                        holder.setText(chinese);
                        holder.setLabel(face);
                        emojiList.add(holder);
                    }
                }
                // The division rounds up: 45 entries give 3 pages and 40 give 2. No
                // entries still give one page.
                int pageCount = Math.max(1, (emojiList.size() + pageSize - 1) / pageSize); // 计算表情页数
                for (int i = 0; i < pageCount; i++) {
                    emojiPages.add(buildEmojiPage(i));                    // 填充内容
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the slice from pageNum*20 up to min(pageNum*20+20, size), fills the rest with empty
     * holders and appends the delete holder. Example: with 45 emojis, page 2 holds items 40..44,
     * then 15 blanks and the delete button, 21 in all. With no emojis, page 0 is 20 blanks and the
     * delete button.
     */
    private List<ValueHolder> buildEmojiPage(int pageNum) {
        int startIndex = pageNum * pageSize;
        int endIndex = startIndex + pageSize;
        if (endIndex > emojiList.size()) {
            endIndex = emojiList.size();
        }
        List<ValueHolder> page = new ArrayList<>();
        page.addAll(emojiList.subList(startIndex, endIndex));
        if (page.size() < pageSize) {
            for (int i = page.size(); i < pageSize; i++) {
                ValueHolder holder = new ValueHolder();
                page.add(holder);
            }
        }

        // After the padding the size always equals pageSize, so every page ends with the delete
        // button.
        if (page.size() == pageSize) {
            // 加入删除按钮
            ValueHolder delHolder = new ValueHolder();
            delHolder.setNumber(R.drawable.face_del_icon);
            page.add(delHolder);
        }
        return page;
    }
}
