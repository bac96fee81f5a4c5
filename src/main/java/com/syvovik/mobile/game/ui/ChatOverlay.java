/*
 * Shows chat lines as TextViews stacked in a ScrollView over the activity content. setChatParams
 * places and sizes the scroll area in pixels. Each incoming message goes through
 * parseInlineColors, which turns {RRGGBB} codes into colour spans, then applyArabicTypeface, then
 * addMessage. addMessage builds a one-line, ellipsized TextView, drops the oldest lines beyond
 * maxMessages, and scrolls to the bottom. A touch-down on the chat area is reported to the SAMP
 * activity. Other overlays can read the chat's rectangle, text size, line height and bottom edge
 * through the getters. Text size and line height apply only to lines added after setChatParams,
 * because existing TextViews keep the values they were built with.
 */
package com.syvovik.mobile.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

import java.util.ArrayList;

/**
 * Native Android chat overlay (rendered by the Activity, not by the game texture).
 */
public class ChatOverlay {

    /**
     * Cap on lines kept, used until setChatParams passes a positive value.
     */
    private static final int DEFAULT_MAX_MESSAGES = 30;
    /**
     * Horizontal offset in millimetres added to the left position. On tablets
     * TABLET_EXTRA_OFFSET_MM is added, giving 30 mm in total.
     */
    private static final float LEFT_OFFSET_MM = 5f;
    private static final float TABLET_EXTRA_OFFSET_MM = 25f;
    /**
     * All three spacings are 0 dp, so the pixel values computed from them in the constructor are
     * 0.
     */
    private static final float MESSAGE_GAP_DP = 0f;
    private static final float MESSAGE_PADDING_H_DP = 0f;
    private static final float MESSAGE_PADDING_V_DP = 0f;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    private final Activity activity;
    private final FrameLayout root;
    private final ScrollView scroll;
    private final LinearLayout container;
    /**
     * Holds the same TextViews as the container, in the order they were added, so index 0 is
     * always the oldest line to trim.
     */
    private final ArrayList<TextView> items = new ArrayList<>();

    private int maxMessages = DEFAULT_MAX_MESSAGES;
    /**
     * Default size in pixels, replaced only by a positive value from setChatParams.
     */
    private float textSizePx = 12f;
    /**
     * A value of 0 or less means no fixed line height: no minimum height is set, and
     * getLineHeightPx falls back to textSizePx.
     */
    private float lineHeightPx = 0f;
    private Typeface typeface;
    /**
     * Bold sans-serif applied to runs of Arabic characters through CustomTypefaceSpan.
     */
    private final Typeface arabicTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private int messageGapPx = 0;
    private int messagePaddingHPx = 0;
    private int messagePaddingVPx = 0;
    /**
     * Bottom edge of the chat area (top + height), exposed through getInputTopPx.
     */
    private int chatBottomPx = 0;

    public ChatOverlay(Activity activity) {
        this.activity = activity;
        root = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.chat_overlay, null);
        scroll = root.findViewById(R.id.chat_scroll);
        container = root.findViewById(R.id.chat_container);
        root.setVisibility(View.GONE);
        // Avoid blocking touches or intercepting events (letting the native UI do its own thing).
        root.setClickable(false);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Left-to-right direction is forced on the root, scroll and container so the chat does not
        // mirror in right-to-left locales.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        scroll.setClickable(true);
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // ACTION_DOWN is consumed and reported through onChatTappedFromUi. Later events return
        // false, so they go on to the ScrollView's own handling.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (activity instanceof SAMP) {
                    ((SAMP) activity).onChatTappedFromUi();
                }
                return true;
            }
            return false;
        });
        container.setClickable(false);
        container.setFocusable(false);
        container.setFocusableInTouchMode(false);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // If the font cannot be loaded, typeface stays null and addMessage keeps the TextView's
        // default font.
        try {
            typeface = ResourcesCompat.getFont(activity, R.font.roboto_bold);
        } catch (Exception ignored) {
            typeface = null;
        }
        messageGapPx = Math.round(TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, MESSAGE_GAP_DP, activity.getResources().getDisplayMetrics()));
        messagePaddingHPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            MESSAGE_PADDING_H_DP, activity.getResources().getDisplayMetrics()));
        messagePaddingVPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            MESSAGE_PADDING_V_DP, activity.getResources().getDisplayMetrics()));
    }

    public void show() {
        if (root.getParent() == null) {
            activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void clear() {
        container.removeAllViews();
        items.clear();
        // Posted so the scroll reset runs after the removed views are gone from layout.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    public void setChatParams(float leftPx, float topPx, float widthPx, float heightPx, float textSizePx, float lineHeightPx, int maxMessages) {
        // Non-positive text sizes and message caps keep the previous values. lineHeightPx is
        // stored as given, so passing 0 turns the minimum height off.
        if (textSizePx > 0f) this.textSizePx = textSizePx;
        this.lineHeightPx = lineHeightPx;
        if (maxMessages > 0) this.maxMessages = maxMessages;
        // Example: top 100 and height 200 give a bottom of 300. A negative sum is clamped to 0.
        chatBottomPx = Math.max(0, Math.round(topPx + heightPx));

        // A smallest width of 600 dp or more counts as a tablet and gets the larger left offset.
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        float leftOffsetMm = tablet ? LEFT_OFFSET_MM + TABLET_EXTRA_OFFSET_MM : LEFT_OFFSET_MM;
        // The millimetre offset is converted to pixels through the display metrics, so the
        // physical gap is the same on any screen density.
        float leftOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, leftOffsetMm, activity.getResources().getDisplayMetrics());

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        flp.width = Math.round(widthPx);
        flp.height = Math.round(heightPx);
        flp.leftMargin = Math.round(leftPx + leftOffsetPx);
        flp.topMargin = Math.round(topPx);
        scroll.setLayoutParams(flp);

        // A full-width, wrap-content container grows with each line, which lets the ScrollView
        // scroll when lines exceed its height.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(clp);
    }

    public void addChatMessage(String name, String message, int playerColor) {
        if (name == null) name = "";
        if (message == null) message = "";
        // Only the name gets the player colour. The ": " separator has no span and is drawn in the
        // TextView's white.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = sb.length();
        sb.append(name);
        sb.setSpan(new ForegroundColorSpan(playerColor), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(": ");
        // The message body starts in white and switches colour at each inline {RRGGBB} code.
        sb.append(parseInlineColors(message, DEFAULT_TEXT_COLOR));
        // Arabic spans are added to the same builder after the colour spans, so both styles apply
        // together.
        applyArabicTypeface(sb);
        addMessage(sb);
    }

    public void addClientMessage(String message, int textColor) {
        if (message == null) message = "";
        SpannableStringBuilder sb = parseInlineColors(message, textColor);
        applyArabicTypeface(sb);
        addMessage(sb);
    }

    /**
     * "Anchor" view to reuse the same position/size as the chat for overlays (suggest, etc.).
     */
    public View getAnchorView() {
        return scroll;
    }

    /**
     * Chat rect on screen (x,y,w,h).
     */
    public int[] getAnchorRect() {
        int[] xy = new int[2];
        // Coordinates are relative to the window, not the parent.
        scroll.getLocationInWindow(xy);
        return new int[] { xy[0], xy[1], scroll.getWidth(), scroll.getHeight() };
    }

    public float getTextSizePx() {
        return textSizePx;
    }

    public float getLineHeightPx() {
        return lineHeightPx > 0 ? lineHeightPx : textSizePx;
    }

    public int getInputTopPx() {
        return chatBottomPx;
    }

    private void addMessage(CharSequence text) {
        // Empty text is dropped. A chat message is never empty here, because it always contains ":
        // ".
        if (text == null || text.length() == 0) return;
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(DEFAULT_TEXT_COLOR);
        tv.setSingleLine(false);
        // Each message takes at most one line and a longer one is cut with an ellipsis at the end.
        // This matches the replacement of line breaks with spaces in parseInlineColors.
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setIncludeFontPadding(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        tv.setShadowLayer(3.5f, 1f, 1f, 0xFF000000);
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv.setBackgroundColor(0x00000000);
        tv.setPadding(messagePaddingHPx, messagePaddingVPx, messagePaddingHPx, messagePaddingVPx);
        // Text that contains any emoji keeps the default typeface instead of the bundled font.
        if (typeface != null && !containsEmoji(text)) {
            tv.setTypeface(typeface);
        }
        // Keep consistent height per message line
        if (lineHeightPx > 0f) {
            // Example: a line height of 18.6 px gives a minimum height of 19 + 2 * 0 = 19 px.
            tv.setMinHeight(Math.round(lineHeightPx) + messagePaddingVPx * 2);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = messageGapPx;
        tv.setLayoutParams(lp);
        container.addView(tv);
        items.add(tv);

        // Removes lines from the front until the count is back at the cap. With a cap of 30,
        // adding the 31st line removes the first.
        while (items.size() > maxMessages) {
            TextView oldest = items.remove(0);
            container.removeView(oldest);
        }

        // Auto-scroll to bottom
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private boolean containsEmoji(CharSequence text) {
        if (text == null) return false;
        int len = text.length();
        // Steps by code point, so a surrogate pair above 0xFFFF, such as 0x1F600, is tested as a
        // single value.
        for (int i = 0; i < len; ) {
            int cp = Character.codePointAt(text, i);
            if (isEmojiCodePoint(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    private void applyArabicTypeface(SpannableStringBuilder sb) {
        if (sb == null || sb.length() == 0 || arabicTypeface == null) return;
        int len = sb.length();
        int start = -1;
        // Collects maximal runs of Arabic code points. Example: in "ab" followed by two Arabic
        // letters and then "c", one span covers indexes 2 to 4, closed when "c" is reached.
        for (int i = 0; i < len; ) {
            int cp = Character.codePointAt(sb, i);
            boolean ar = isArabicCodePoint(cp);
            if (ar) {
                if (start < 0) start = i;
            } else if (start >= 0) {
                sb.setSpan(new CustomTypefaceSpan(arabicTypeface), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = -1;
            }
            i += Character.charCount(cp);
        }
        // Closes a run that lasts to the end of the text.
        if (start >= 0) {
            sb.setSpan(new CustomTypefaceSpan(arabicTypeface), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * @param text full message (may include embedded sequences {RRGGBB})
     * @param baseColor default color (ARGB)
     */
    public static SpannableStringBuilder parseInlineColors(String text, int baseColor) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Null or empty input returns an empty builder.
        if (text == null || text.isEmpty()) return out;

        // We build a clean string by removing the {RRGGBB} sequences,
        // recording segments (plain index range) and the color to apply.
        StringBuilder plain = new StringBuilder(text.length());
        ArrayList<SpanRange> ranges = new ArrayList<>();

        int i = 0;
        int segStart = 0;
        int curColor = baseColor;

        while (i < text.length()) {
            // Example: "a{FF0000}b" with a white base gives the plain text "ab", with a white span
            // over 0 to 1 and a 0xFFFF0000 span over 1 to 2.
            if (isColorCode(text, i)) {
                // close current segment
                if (plain.length() > segStart) {
                    // A segment is recorded only if it holds text, so back-to-back codes create no
                    // empty spans.
                    ranges.add(new SpanRange(segStart, plain.length(), curColor));
                }
                String hex = text.substring(i + 1, i + 7);
                curColor = parseColor(hex, curColor);
                segStart = plain.length();
                // Skips the whole eight-character code: the brace, six hex digits and the closing
                // brace.
                i += 8;
                continue;
            }

            char c = text.charAt(i);
            // Line breaks and tabs become spaces so the message fits the single-line TextView.
            if (c == '\n' || c == '\r' || c == '\t') {
                // replace line breaks and tabs with a space
                c = ' ';
            }
            plain.append(c);
            i++;
        }

        if (plain.length() > segStart) {
            ranges.add(new SpanRange(segStart, plain.length(), curColor));
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(plain.toString());
        for (SpanRange r : ranges) {
            sb.setSpan(new ForegroundColorSpan(r.color), r.start, r.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private static boolean isColorCode(String text, int index) {
        // Expect {RRGGBB}
        if (index + 7 >= text.length()) return false;
        char c0 = text.charAt(index);
        char c7 = text.charAt(index + 7);
        if (c0 != '{' || c7 != '}') return false;
        for (int k = 1; k <= 6; k++) {
            if (!isHexDigit(text.charAt(index + k))) return false;
        }
        return true;
    }

    private static int parseColor(String rgb, int fallback) {
        try {
            // The six hex digits give RGB, and OR-ing with 0xFF000000 makes the colour fully
            // opaque. The fallback keeps the current colour if parsing fails.
            int c = Integer.parseInt(rgb, 16);
            return 0xFF000000 | c;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Code-point ranges treated as Arabic: the main Arabic block, its supplement and extended
     * block, and both presentation-form blocks.
     */
    private static boolean isArabicCodePoint(int cp) {
        return (cp >= 0x0600 && cp <= 0x06FF) ||
            (cp >= 0x0750 && cp <= 0x077F) ||
            (cp >= 0x08A0 && cp <= 0x08FF) ||
            (cp >= 0xFB50 && cp <= 0xFDFF) ||
            (cp >= 0xFE70 && cp <= 0xFEFF);
    }

    /**
     * Code-point ranges treated as emoji by containsEmoji.
     */
    private static boolean isEmojiCodePoint(int cp) {
        return (cp >= 0x1F300 && cp <= 0x1FAFF) ||
            (cp >= 0x2600 && cp <= 0x27BF) ||
            (cp >= 0x2300 && cp <= 0x23FF) ||
            (cp >= 0x1F000 && cp <= 0x1F0FF);
    }

    /**
     * Half-open range [start, end) of indexes in the cleaned text, with the ARGB colour to apply
     * over it.
     */
    private static class SpanRange {
        final int start;
        final int end;
        final int color;
        SpanRange(int start, int end, int color) {
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

    /**
     * Span that swaps in its own typeface for both drawing and measuring, so the measured width
     * matches the drawn glyphs.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        CustomTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            apply(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(TextPaint paint) {
            Typeface old = paint.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            // fake holds the styles the old typeface had but the new one lacks. Example: a bold
            // paint switched to a plain typeface gets fake bold, while the bold Arabic typeface
            // never needs fake bold.
            int fake = oldStyle & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A skew of -0.25 is used to imitate italic when the new typeface has no italic
                // style.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(typeface);
        }
    }
}
