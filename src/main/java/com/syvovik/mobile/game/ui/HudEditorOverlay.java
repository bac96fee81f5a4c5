/*
 * Builds a right-to-left HUD settings overlay on top of the game activity. Its controls edit one
 * flat float array fetched from the activity with getHudEditorStateFromNative. show stores that
 * array and renders the tab for selectedElement. Each switch or slider writes its value into the
 * array at a fixed index and calls schedulePush, which sends a copy back through
 * updateHudEditorStateFromUi after a 16 ms delay, coalescing changes made in between. Releasing a
 * slider or saving sends a copy at once. Reset buttons copy per-element defaults kept later in the
 * same array, or write fixed values, then rebuild the tab; controls are only built once show has
 * stored the array.
 */
package com.syvovik.mobile.game.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.syvovik.mobile.R;
import com.syvovik.mobile.game.SAMP;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the overlay views, the editable state array and the pending-push flag, all touched from
 * the main thread through view callbacks and the main-looper handler.
 */
public final class HudEditorOverlay {
    // Indices into the flat HUD state array exchanged with native code.
    private static final int ELEMENT_COUNT = 12;
    /**
     * Per-element blocks: layout uses four slots per element from 0 to 47, colour uses four slots
     * from 48 to 95 (red, green, blue, alpha in 0..1, as read by updateColorPreview), and
     * USE_COLOR has one flag per element from 96 to 107.
     */
    private static final int LAYOUT = 0;
    private static final int COLOR = 48;
    private static final int USE_COLOR = 96;
    private static final int OVERHEAD_ENABLED = 114;
    private static final int OVERHEAD_SCALE = 115;
    private static final int KILL_ENABLED = 116;
    private static final int ARMOR_ENABLED = 117;
    private static final int TAGS_RENDER = 118;
    private static final int TAGS_WEAPON_ENABLED = 119;
    private static final int TAGS_WEAPON_SCALE = 120;
    private static final int TAGS_AFK_ENABLED = 121;
    private static final int TAGS_AFK_SCALE = 122;
    private static final int TAGS_HEALTH_ENABLED = 123;
    private static final int TAGS_HEALTH_SCALE = 124;
    private static final int TAGS_ARMOR_ENABLED = 125;
    private static final int TAGS_ARMOR_SCALE = 126;
    private static final int CHAT_SCALE = 127;
    private static final int SHOW_FPS = 128;
    private static final int SHOW_MEMORY = 129;
    private static final int SHOW_FIRSTPERSON = 130;
    private static final int FPS_LIMIT = 131;
    private static final int LOD_DISTANCE = 132;
    private static final int ASPECT_RATIO = 133;
    private static final int DEFAULT_ASPECT = 134;
    private static final int DISPLAY_WIDTH = 135;
    private static final int DISPLAY_HEIGHT = 136;
    /**
     * The default blocks mirror the editable ones: DEFAULT_LAYOUT covers 137 to 184 and
     * DEFAULT_COLOR covers 185 to 232, so copyElementDefaults can copy four slots at the same
     * offset.
     */
    private static final int DEFAULT_LAYOUT = 137;
    private static final int DEFAULT_COLOR = 185;
    /**
     * One past the last used index (FIRSTPERSON_HEIGHT at 236); show rejects any shorter array.
     */
    private static final int STATE_SIZE = 237;
    private static final int VOICE_MUTED = 108;
    private static final int VOICE_BUTTON = 109;
    private static final int SPEAKER_LIST = 110;
    private static final int SPEAKER_X = 111;
    private static final int SPEAKER_Y = 112;
    private static final int SPEAKER_SCALE = 113;
    private static final int FIRSTPERSON_X = 233;
    private static final int FIRSTPERSON_Y = 234;
    private static final int FIRSTPERSON_WIDTH = 235;
    private static final int FIRSTPERSON_HEIGHT = 236;
    /**
     * Panel alpha and scrim alpha used while a slider is being dragged, so the HUD behind the
     * editor stays visible.
     */
    private static final float EDITING_PANEL_ALPHA = 0.42f;
    private static final int EDITING_SCRIM_ALPHA = 24;

    /**
     * Element numbers double as tab positions in TAB_NAMES. FIRST_PERSON is 12, equal to
     * ELEMENT_COUNT, so it has no layout or colour block and uses the FIRSTPERSON_* slots instead.
     */
    private static final int CHAT = 0;
    private static final int VOICE = 1;
    private static final int RADAR = 2;
    private static final int FIST = 3;
    private static final int AMMO = 4;
    private static final int HEALTH = 5;
    private static final int ARMOR = 6;
    private static final int MONEY = 7;
    private static final int WANTED = 8;
    private static final int PLAYER_TAGS = 9;
    private static final int KILL_LIST = 10;
    private static final int OTHER_SETTINGS = 11;
    private static final int FIRST_PERSON = 12;

    /**
     * Tab labels in element order; buildTabs creates one tab per entry, and selectElement clamps
     * to this length.
     */
    private static final String[] TAB_NAMES = {
            "گفتگو",
            "صدا",
            "رادار",
            "سلاح و مشت",
            "مهمات",
            "سلامتی",
            "زره",
            "پول",
            "تحت تعقیب",
            "نام بازیکنان",
            "لیست کشتار",
            "تنظیمات کلی",
            "دوربین اول‌شخص"
    };

    /**
     * Main-looper handler, so delayed pushes run on the UI thread that also mutates state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the push that schedulePush
     * posted.
     */
    private final Runnable pushRunnable = this::pushNow;
    private final SAMP activity;
    private final Typeface vazirmatnRegular;
    private final Typeface vazirmatnMedium;
    private final ConstraintLayout root;
    private final View panel;
    private final LinearLayout tabs;
    private final LinearLayout content;

    /**
     * Null until show receives a valid array; reset handlers, schedulePush and selectElement check
     * for null.
     */
    private float[] state;
    /**
     * Kept across hide and show, so reopening returns to the last tab.
     */
    private int selectedElement = 0;
    private boolean showing;
    /**
     * True while a push is posted, so repeated edits within the delay post only once.
     */
    private boolean pushPending;
    /**
     * Lets setEditingPreview skip work when the requested mode is already active.
     */
    private boolean editingPreview;

    /**
     * Fonts fall back to the platform defaults when the resource cannot be loaded. The root is
     * inflated without a parent and stays GONE until show attaches it. Tabs are built once here,
     * while content is rebuilt on every selection.
     */
    public HudEditorOverlay(SAMP activity) {
        this.activity = activity;
        Typeface regular = ResourcesCompat.getFont(activity, R.font.vazirmatn_regular);
        Typeface medium = ResourcesCompat.getFont(activity, R.font.vazirmatn_medium);
        vazirmatnRegular = regular != null ? regular : Typeface.DEFAULT;
        vazirmatnMedium = medium != null ? medium : Typeface.DEFAULT_BOLD;

        LayoutInflater inflater = activity.getLayoutInflater();
        root = (ConstraintLayout) inflater.inflate(R.layout.hud_editor_overlay, null);
        panel = root.findViewById(R.id.hud_editor_panel);
        tabs = root.findViewById(R.id.hud_editor_tabs);
        content = root.findViewById(R.id.hud_editor_content);
        // Forces right-to-left so the Persian labels and controls are laid out from the right.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setVisibility(View.GONE);

        root.findViewById(R.id.hud_editor_save).setOnClickListener(v -> save());
        root.findViewById(R.id.hud_editor_cancel).setOnClickListener(v -> cancel());
        root.findViewById(R.id.hud_editor_reset_selected).setOnClickListener(v -> resetSelected());
        root.findViewById(R.id.hud_editor_reset_all).setOnClickListener(v -> resetAll());
        buildTabs(inflater);
    }

    /**
     * Reloads the state from the activity on every call, so edits discarded by cancel are not
     * shown again. An array that is null or too short leaves the overlay hidden and unchanged.
     */
    public void show() {
        float[] restored = activity.getHudEditorStateFromNative();
        if (restored == null || restored.length < STATE_SIZE) {
            return;
        }
        state = restored;
        // Attaches the root only on the first show, because a view cannot be added to a second
        // parent.
        if (root.getParent() == null) {
            activity.addContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.bringToFront();
        showing = true;
        // Clears any dimming left by a slider drag that was interrupted before the last hide.
        restoreEditingPreviewImmediately();
        // Re-renders the current tab against the freshly loaded array, then fades the root in over
        // 150 ms from alpha 0.
        selectElement(selectedElement);
        root.setAlpha(0f);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1f).setDuration(150L).start();
    }

    /**
     * Requires both the flag and actual visibility, so a root that is still attached but gone
     * reports false.
     */
    public boolean isShowing() {
        return showing && root.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides immediately without calling back into the activity. A posted push is dropped, and the
     * fade-in animation is cancelled so it cannot make the root visible again.
     */
    public void hideFromNative() {
        handler.removeCallbacks(pushRunnable);
        pushPending = false;
        showing = false;
        root.animate().cancel();
        restoreEditingPreviewImmediately();
        root.setVisibility(View.GONE);
    }

    /**
     * Only acts while showing.
     */
    public void cancel() {
        if (!showing) {
            return;
        }
        // The pending push is removed before cancelHudEditorFromUi, so no late update reaches the
        // activity after the cancel.
        handler.removeCallbacks(pushRunnable);
        pushPending = false;
        activity.cancelHudEditorFromUi();
        hideFromNative();
    }

    /**
     * Stops pushes and resets the preview dimming but leaves the root attached to the activity.
     */
    public void destroy() {
        handler.removeCallbacks(pushRunnable);
        pushPending = false;
        showing = false;
        restoreEditingPreviewImmediately();
    }

    /**
     * flushState runs first so the activity holds the latest values, including any still waiting
     * in the 16 ms delay, before saveHudEditorFromUi is called.
     */
    private void save() {
        if (!showing || state == null) {
            return;
        }
        flushState();
        activity.saveHudEditorFromUi();
        hideFromNative();
    }

    /**
     * Each tab captures its own index in a final local, because the loop variable cannot be used
     * inside the lambda.
     */
    private void buildTabs(LayoutInflater inflater) {
        for (int i = 0; i < TAB_NAMES.length; i++) {
            TextView tab = (TextView) inflater.inflate(R.layout.hud_editor_tab, tabs, false);
            tab.setText(TAB_NAMES[i]);
            final int index = i;
            tab.setOnClickListener(v -> selectElement(index));
            tabs.addView(tab);
            tabViews.add(tab);
        }
    }

    /**
     * Does nothing before show has loaded state. Otherwise it clamps the element, for example 20
     * becomes 12, highlights the matching tab and rebuilds the content.
     */
    private void selectElement(int element) {
        if (state == null) {
            return;
        }
        selectedElement = Math.max(0, Math.min(TAB_NAMES.length - 1, element));
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tab = tabViews.get(i);
            boolean selected = i == selectedElement;
            tab.setSelected(selected);
            tab.setTextColor(activity.getColor(
                    selected ? R.color.hud_editor_gold_bright : R.color.hud_editor_text));
        }
        renderSelected();
    }

    /**
     * Clears and rebuilds every control for the selected element. This is also how resets and
     * preset buttons refresh the values shown.
     */
    private void renderSelected() {
        content.removeAllViews();
        // The first-person and general tabs return early, so they get no element-title section and
        // no colour or extra controls below.
        if (selectedElement == FIRST_PERSON) {
            renderFirstPersonButton();
            return;
        }
        if (selectedElement == OTHER_SETTINGS) {
            renderGeneralSettings();
            return;
        }
        addSection(TAB_NAMES[selectedElement]);

        // Chat and voice use absolute layout slots whose slider ranges follow the display size the
        // activity reported, or 1920 by 1080 when those slots are not finite. Width and height
        // start at 24.
        if (selectedElement == CHAT || selectedElement == VOICE) {
            addSlider("موقعیت افقی", layoutIndex(selectedElement, 0), 0f,
                    value(DISPLAY_WIDTH, 1920f), 0, "");
            addSlider("موقعیت عمودی", layoutIndex(selectedElement, 1), 0f,
                    value(DISPLAY_HEIGHT, 1080f), 0, "");
            addSlider("عرض", layoutIndex(selectedElement, 2), 24f,
                    value(DISPLAY_WIDTH, 1920f), 0, "");
            addSlider("ارتفاع", layoutIndex(selectedElement, 3), 24f,
                    value(DISPLAY_HEIGHT, 1080f), 0, "");
            if (selectedElement == CHAT) {
                addSlider("مقیاس کلی", CHAT_SCALE, 0.5f, 1.6f, 2, "×");
            }
        } else if (selectedElement == RADAR) {
            // The radar uses fixed ranges: position 0 to 640 and 0 to 480, size 10 to 180.
            addSlider("موقعیت افقی", layoutIndex(RADAR, 0), 0f, 640f, 0, "");
            addSlider("موقعیت عمودی", layoutIndex(RADAR, 1), 0f, 480f, 0, "");
            addSlider("عرض", layoutIndex(RADAR, 2), 10f, 180f, 0, "");
            addSlider("ارتفاع", layoutIndex(RADAR, 3), 10f, 180f, 0, "");
        } else if (selectedElement == PLAYER_TAGS) {
            renderPlayerTags();
        } else {
            // Every other element stores offsets from the game's default position in slots 0 and
            // 1, from −400 to 400. Slots 2 and 3 hold scales from 0.4 to 2.5, and which of them
            // get sliders depends on the element. Money gets only offsets.
            addHint("مقادیر موقعیت، نسبت به جای پیش‌فرض بازی محاسبه می‌شوند.");
            addSlider("جابجایی افقی", layoutIndex(selectedElement, 0), -400f, 400f, 0, "");
            addSlider("جابجایی عمودی", layoutIndex(selectedElement, 1), -400f, 400f, 0, "");
            if (selectedElement == FIST || selectedElement == HEALTH || selectedElement == ARMOR) {
                addSlider("مقیاس افقی", layoutIndex(selectedElement, 2), 0.4f, 2.5f, 2, "×");
                addSlider("مقیاس عمودی", layoutIndex(selectedElement, 3), 0.4f, 2.5f, 2, "×");
            } else if (selectedElement == AMMO || selectedElement == WANTED
                    || selectedElement == KILL_LIST) {
                addSlider("مقیاس", layoutIndex(selectedElement, 2), 0.4f, 2.5f, 2, "×");
            }
        }

        // Only ammo, health, armour and money get the custom colour controls on this path; player
        // tags add their own in renderPlayerTags.
        if (selectedElement == AMMO || selectedElement == HEALTH
                || selectedElement == ARMOR || selectedElement == MONEY) {
            addColorControls(selectedElement, "استفاده از رنگ دلخواه");
        }

        if (selectedElement == VOICE) {
            renderVoiceSettings();
        }
        if (selectedElement == KILL_LIST) {
            addSection("نمایش");
            addSwitch("نمایش لیست کشتار", KILL_ENABLED, false);
        }
        if (selectedElement == ARMOR) {
            addSection("نمایش");
            addSwitch("نمایش نوار زره", ARMOR_ENABLED, false);
        }
    }

    /**
     * Voice extras use dedicated slots from 108 to 115 rather than the layout block.
     */
    private void renderVoiceSettings() {
        addSection("تنظیمات صدا");
        addSwitch("نمایش دکمه میکروفن", VOICE_BUTTON, false);
        addSwitch("نمایش فهرست افراد در حال صحبت", SPEAKER_LIST, false);
        addSlider("موقعیت افقی فهرست صدا", SPEAKER_X, 0f, 640f, 0, "");
        addSlider("موقعیت عمودی فهرست صدا", SPEAKER_Y, 0f, 480f, 0, "");
        addSlider("مقیاس فهرست صدا", SPEAKER_SCALE, 0.4f, 2.5f, 2, "×");
        addSwitch("نمایش آیکن صدا بالای بازیکن", OVERHEAD_ENABLED, false);
        addSlider("مقیاس آیکن بالای بازیکن", OVERHEAD_SCALE, 0.4f, 2.5f, 2, "×");
        addSwitch("قطع صدای دریافتی", VOICE_MUTED, false);
    }

    /**
     * Player tags reuse their layout slots 0 to 2 as horizontal offset, vertical offset and name
     * scale. Their colour block is labelled as the health bar colour.
     */
    private void renderPlayerTags() {
        addSwitch("نمایش نام و اطلاعات بازیکنان", TAGS_RENDER, false);
        addHint("جابجایی‌ها روی اطلاعات تمام بازیکنان اعمال می‌شوند.");
        addSlider("جابجایی افقی", layoutIndex(PLAYER_TAGS, 0), -400f, 400f, 0, "");
        addSlider("جابجایی عمودی", layoutIndex(PLAYER_TAGS, 1), -400f, 400f, 0, "");
        addSlider("مقیاس نام", layoutIndex(PLAYER_TAGS, 2), 0.4f, 2.5f, 2, "×");

        addSection("آیکن‌ها و نوارها");
        addSwitch("نمایش آیکن سلاح یا مشت", TAGS_WEAPON_ENABLED, false);
        addSlider("مقیاس آیکن سلاح", TAGS_WEAPON_SCALE, 0.4f, 2.5f, 2, "×");
        addSwitch("نمایش آیکن AFK", TAGS_AFK_ENABLED, false);
        addSlider("مقیاس آیکن AFK", TAGS_AFK_SCALE, 0.4f, 2.5f, 2, "×");
        addSwitch("نمایش نوار سلامتی", TAGS_HEALTH_ENABLED, false);
        addSlider("مقیاس نوار سلامتی", TAGS_HEALTH_SCALE, 0.4f, 2.5f, 2, "×");
        addSwitch("نمایش نوار زره", TAGS_ARMOR_ENABLED, false);
        addSlider("مقیاس نوار زره", TAGS_ARMOR_SCALE, 0.4f, 2.5f, 2, "×");
        addColorControls(PLAYER_TAGS, "رنگ دلخواه نوار سلامتی");
    }

    /**
     * TAGS_RENDER is the same slot the player-tags tab toggles, so a change in either tab shows in
     * the other after it is re-rendered.
     */
    private void renderGeneralSettings() {
        addSection("نمایش و کارایی");
        addSwitch("نمایش نرخ فریم (FPS)", SHOW_FPS, false);
        addSwitch("نمایش مصرف حافظه", SHOW_MEMORY, false);
        addSwitch("نمایش اطلاعات بازیکنان", TAGS_RENDER, false);
        addSlider("محدودیت نرخ فریم", FPS_LIMIT, 30f, 120f, 0, " FPS");
        addSlider("فاصله نمایش جزئیات (LOD)", LOD_DISTANCE, 150f, 500f, 0, "");

        addSection("نسبت تصویر");
        addSlider("نسبت تصویر بازی", ASPECT_RATIO, 1f, 2.5f, 3, "");
        addAspectPresets();

        addHint("تنظیمات در فایل SAMP/hud_layout.ini ذخیره می‌شوند.");
    }

    /**
     * The position limits subtract the current size from the 640 by 360 reference screen. For
     * example, a width of 48 allows x up to 592. The limits are read only when this tab is
     * rendered, so they reflect the size at that moment.
     */
    private void renderFirstPersonButton() {
        addSection("دکمه دوربین اول‌شخص");
        addSwitch("نمایش دکمه دوربین اول‌شخص", SHOW_FIRSTPERSON, false);
        addHint("موقعیت و اندازه نسبت به صفحه مرجع ۶۴۰ در ۳۶۰ تنظیم می‌شوند.");
        addSlider("موقعیت افقی", FIRSTPERSON_X, 0f,
                Math.max(0f, 640f - value(FIRSTPERSON_WIDTH, 48f)), 0, "");
        addSlider("موقعیت عمودی", FIRSTPERSON_Y, 0f,
                Math.max(0f, 360f - value(FIRSTPERSON_HEIGHT, 48f)), 0, "");
        addSlider("عرض", FIRSTPERSON_WIDTH, 24f, 160f, 0, "");
        addSlider("ارتفاع", FIRSTPERSON_HEIGHT, 24f, 160f, 0, "");
    }

    /**
     * Adds four equal-width buttons in one row. The first uses the default aspect from
     * DEFAULT_ASPECT, or 4/3 when that slot is not finite.
     */
    private void addAspectPresets() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 0, 0, dp(4));
        addPresetButton(row, "پیش‌فرض", value(DEFAULT_ASPECT, 4f / 3f));
        addPresetButton(row, "۴:۳", 4f / 3f);
        addPresetButton(row, "۱۶:۹", 16f / 9f);
        addPresetButton(row, "۲۱:۹", 21f / 9f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        content.addView(row, params);
    }

    /**
     * A click writes the ratio directly and re-renders, so the aspect slider moves to the new
     * value; 16/9 shows as 1.778 with three decimals.
     */
    private void addPresetButton(LinearLayout row, String label, float ratio) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setTextColor(activity.getColor(R.color.hud_editor_gold_bright));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        button.setTypeface(vazirmatnMedium);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.hud_editor_button_secondary);
        button.setOnClickListener(v -> {
            state[ASPECT_RATIO] = ratio;
            schedulePush();
            renderSelected();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        row.addView(button, params);
    }

    /**
     * The enable flag is at USE_COLOR plus the element, for example 96 + 5 = 101 for health. The
     * switch re-renders the tab on change, so the preview and RGBA sliders appear only while the
     * flag is set.
     */
    private void addColorControls(int element, String switchText) {
        addSection("رنگ");
        int enabledIndex = USE_COLOR + element;
        addSwitch(switchText, enabledIndex, true);
        if (!bool(enabledIndex)) {
            return;
        }

        TextView preview = new TextView(activity);
        preview.setText("پیش‌نمایش رنگ");
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        preview.setTypeface(vazirmatnMedium);
        preview.setGravity(Gravity.CENTER);
        preview.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(28));
        previewParams.bottomMargin = dp(4);
        content.addView(preview, previewParams);
        updateColorPreview(preview, element);

        // The four colour sliders share one Runnable, so any channel change repaints the preview
        // immediately, before the delayed push.
        int colorBase = COLOR + element * 4;
        Runnable refreshPreview = () -> updateColorPreview(preview, element);
        addSlider("قرمز", colorBase, 0f, 1f, 2, "", refreshPreview);
        addSlider("سبز", colorBase + 1, 0f, 1f, 2, "", refreshPreview);
        addSlider("آبی", colorBase + 2, 0f, 1f, 2, "", refreshPreview);
        addSlider("شفافیت", colorBase + 3, 0f, 1f, 2, "", refreshPreview);
    }

    /**
     * Each channel is clamped to 0..1 before scaling, so out-of-range stored values still give a
     * valid colour. For example, 0.5 gives round(127.5) = 128.
     */
    private void updateColorPreview(TextView preview, int element) {
        int base = COLOR + element * 4;
        int r = Math.round(clamp(state[base], 0f, 1f) * 255f);
        int g = Math.round(clamp(state[base + 1], 0f, 1f) * 255f);
        int b = Math.round(clamp(state[base + 2], 0f, 1f) * 255f);
        int a = Math.round(clamp(state[base + 3], 0f, 1f) * 255f);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(a, r, g, b));
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), activity.getColor(R.color.hud_editor_gold_dim));
        preview.setBackground(background);
        // Pick a readable text color for the preview background.
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        preview.setTextColor(luminance > 150 ? Color.BLACK : Color.WHITE);
    }

    /**
     * The checked state is set before the listener is attached, so building the row does not write
     * to state or push. A tap on the row flips the switch, which runs the same listener.
     */
    private void addSwitch(String label, int index, boolean refreshOnChange) {
        View row = activity.getLayoutInflater().inflate(
                R.layout.hud_editor_switch_row, content, false);
        TextView title = row.findViewById(R.id.hud_editor_switch_label);
        Switch toggle = row.findViewById(R.id.hud_editor_switch);
        title.setText(label);
        toggle.setChecked(bool(index));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            state[index] = checked ? 1f : 0f;
            schedulePush();
            if (refreshOnChange) {
                renderSelected();
            }
        });
        row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));
        content.addView(row);
    }

    private void addSlider(String label, int index, float min, float max,
                           int decimals, String suffix) {
        addSlider(label, index, min, max, decimals, suffix, null);
    }

    /**
     * Builds a slider row whose progress is mapped linearly onto min..max. An optional listener
     * runs after each user change and before the push is scheduled.
     */
    private void addSlider(String label, int index, float min, float max,
                           int decimals, String suffix, Runnable valueListener) {
        View row = activity.getLayoutInflater().inflate(
                R.layout.hud_editor_slider_row, content, false);
        TextView title = row.findViewById(R.id.hud_editor_slider_label);
        TextView value = row.findViewById(R.id.hud_editor_slider_value);
        SeekBar slider = row.findViewById(R.id.hud_editor_slider);
        title.setText(label);
        // A non-finite stored value falls back to min, and the result is clamped into range. The
        // clamped value is then written back, so state matches what the slider shows.
        float initial = clamp(value(index, min), min, max);
        state[index] = initial;
        slider.setProgress(progressFor(initial, min, max));
        value.setText(formatValue(initial, decimals, suffix));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic progress changes, so only user drags write to state.
                if (!fromUser) {
                    return;
                }
                // Slider progress runs from 0 to 1000.
                float fraction = progress / 1000f;
                // For example, progress 500 on a 0 to 1920 range gives 960. When decimals is 0 the
                // value is rounded to a whole number, so integer settings such as FPS_LIMIT are
                // stored without fractions.
                float next = min + (max - min) * fraction;
                if (decimals == 0) {
                    next = Math.round(next);
                }
                state[index] = next;
                value.setText(formatValue(next, decimals, suffix));
                if (valueListener != null) {
                    valueListener.run();
                }
                schedulePush();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging dims the panel so the HUD change can be seen behind it.
                setEditingPreview(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing restores the panel and sends the final value at once, instead of
                // waiting for the delayed push.
                setEditingPreview(false);
                flushState();
            }
        });
        content.addView(row);
    }

    /**
     * Animates the panel alpha over 120 ms and swaps the scrim between a faint black and the
     * normal scrim colour.
     */
    private void setEditingPreview(boolean editing) {
        if (editingPreview == editing) {
            return;
        }
        editingPreview = editing;
        panel.animate().cancel();
        panel.animate().alpha(editing ? EDITING_PANEL_ALPHA : 1f).setDuration(120L).start();
        root.setBackgroundColor(editing
                ? Color.argb(EDITING_SCRIM_ALPHA, 0, 0, 0)
                : activity.getColor(R.color.hud_editor_scrim));
    }

    /**
     * Same end result as leaving preview mode, but without animation, for use when the overlay is
     * shown, hidden or destroyed.
     */
    private void restoreEditingPreviewImmediately() {
        editingPreview = false;
        panel.animate().cancel();
        panel.setAlpha(1f);
        root.setBackgroundColor(activity.getColor(R.color.hud_editor_scrim));
    }

    private void addSection(String text) {
        TextView section = new TextView(activity);
        section.setText(text);
        section.setTextColor(activity.getColor(R.color.hud_editor_gold_bright));
        section.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        section.setTypeface(vazirmatnMedium);
        section.setGravity(Gravity.START);
        section.setTextDirection(View.TEXT_DIRECTION_RTL);
        section.setPadding(dp(5), dp(4), dp(5), dp(4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(section, params);
    }

    private void addHint(String text) {
        TextView hint = new TextView(activity);
        hint.setText(text);
        hint.setTextColor(activity.getColor(R.color.hud_editor_text_muted));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        hint.setTypeface(vazirmatnRegular);
        hint.setGravity(Gravity.START);
        hint.setTextDirection(View.TEXT_DIRECTION_RTL);
        hint.setPadding(dp(8), 0, dp(8), dp(5));
        content.addView(hint);
    }

    /**
     * Applies to the selected tab only and does nothing before show.
     */
    private void resetSelected() {
        if (state == null) {
            return;
        }
        // First person is handled before copyElementDefaults, because element 12's layout slots
        // would be indices 48 to 51, which are the chat colour block.
        if (selectedElement == FIRST_PERSON) {
            resetFirstPersonButton();
            schedulePush();
            renderSelected();
            return;
        }
        // Restores layout, colour and the colour flag from the default blocks, then resets the
        // fixed-value extras that belong to the tab.
        copyElementDefaults(selectedElement);
        if (selectedElement == VOICE) {
            state[VOICE_MUTED] = 0f;
            state[VOICE_BUTTON] = 1f;
            state[SPEAKER_LIST] = 1f;
            state[SPEAKER_X] = 24f;
            state[SPEAKER_Y] = 480f;
            state[SPEAKER_SCALE] = 1f;
            state[OVERHEAD_ENABLED] = 1f;
            state[OVERHEAD_SCALE] = 1f;
        } else if (selectedElement == KILL_LIST) {
            state[KILL_ENABLED] = 1f;
        } else if (selectedElement == ARMOR) {
            state[ARMOR_ENABLED] = 1f;
        } else if (selectedElement == PLAYER_TAGS) {
            resetPlayerTagSettings();
        } else if (selectedElement == CHAT) {
            state[CHAT_SCALE] = 1f;
        } else if (selectedElement == OTHER_SETTINGS) {
            resetGeneralSettings();
        }
        schedulePush();
        renderSelected();
    }

    /**
     * Copies defaults for elements 0 to 11, then writes the same fixed values the per-tab resets
     * use, including the first-person button.
     */
    private void resetAll() {
        if (state == null) {
            return;
        }
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            copyElementDefaults(i);
        }
        state[VOICE_MUTED] = 0f;
        state[VOICE_BUTTON] = 1f;
        state[SPEAKER_LIST] = 1f;
        state[SPEAKER_X] = 24f;
        state[SPEAKER_Y] = 480f;
        state[SPEAKER_SCALE] = 1f;
        state[OVERHEAD_ENABLED] = 1f;
        state[OVERHEAD_SCALE] = 1f;
        state[KILL_ENABLED] = 1f;
        state[ARMOR_ENABLED] = 1f;
        state[CHAT_SCALE] = 1f;
        resetPlayerTagSettings();
        resetGeneralSettings();
        resetFirstPersonButton();
        schedulePush();
        renderSelected();
    }

    /**
     * The layout and colour blocks are both indexed at element × 4. For health (5) the copy reads
     * 157–160 into 20–23 and 205–208 into 68–71, then clears slot 101 so the custom colour is off.
     */
    private void copyElementDefaults(int element) {
        int base = element * 4;
        System.arraycopy(state, DEFAULT_LAYOUT + base, state, base, 4);
        System.arraycopy(state, DEFAULT_COLOR + base, state, COLOR + base, 4);
        state[USE_COLOR + element] = 0f;
    }

    private void resetPlayerTagSettings() {
        state[TAGS_RENDER] = 1f;
        state[TAGS_WEAPON_ENABLED] = 1f;
        state[TAGS_WEAPON_SCALE] = 1f;
        state[TAGS_AFK_ENABLED] = 1f;
        state[TAGS_AFK_SCALE] = 1f;
        state[TAGS_HEALTH_ENABLED] = 1f;
        state[TAGS_HEALTH_SCALE] = 1f;
        state[TAGS_ARMOR_ENABLED] = 1f;
        state[TAGS_ARMOR_SCALE] = 1f;
    }

    /**
     * The aspect reset uses the default aspect from the state, or 4/3 when it is not finite,
     * matching the default preset button.
     */
    private void resetGeneralSettings() {
        state[SHOW_FPS] = 0f;
        state[SHOW_MEMORY] = 0f;
        state[TAGS_RENDER] = 1f;
        state[FPS_LIMIT] = 60f;
        state[LOD_DISTANCE] = 300f;
        state[ASPECT_RATIO] = value(DEFAULT_ASPECT, 4f / 3f);
    }

    /**
     * Fixed defaults in the 640 by 360 reference space; an x of 528 plus a width of 48 leaves 64
     * units to the right edge.
     */
    private void resetFirstPersonButton() {
        state[SHOW_FIRSTPERSON] = 1f;
        state[FIRSTPERSON_X] = 528f;
        state[FIRSTPERSON_Y] = 84f;
        state[FIRSTPERSON_WIDTH] = 48f;
        state[FIRSTPERSON_HEIGHT] = 48f;
    }

    /**
     * Ignored while hidden, before state exists, or while a push is already posted. That caps
     * updates to one per delay however fast a slider moves.
     */
    private void schedulePush() {
        if (!showing || state == null || pushPending) {
            return;
        }
        pushPending = true;
        handler.postDelayed(pushRunnable, 16L);
    }

    /**
     * Clears the flag first, so edits made after this point post a new push. It sends a clone, so
     * later edits to state cannot change the array already handed over.
     */
    private void pushNow() {
        pushPending = false;
        if (showing && state != null) {
            activity.updateHudEditorStateFromUi(state.clone());
        }
    }

    /**
     * Cancels any posted push and sends immediately, so the same values are not sent twice.
     */
    private void flushState() {
        handler.removeCallbacks(pushRunnable);
        pushPending = false;
        if (showing && state != null) {
            activity.updateHudEditorStateFromUi(state.clone());
        }
    }

    /**
     * Treats 0.5 and above as on. A missing state or an index outside the array reads as off.
     */
    private boolean bool(int index) {
        return state != null && index >= 0 && index < state.length && state[index] >= 0.5f;
    }

    /**
     * Returns the fallback for NaN or infinite values and for indexes outside the array.
     */
    private float value(int index, float fallback) {
        return state != null && index >= 0 && index < state.length &&
                Float.isFinite(state[index]) ? state[index] : fallback;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps a value onto the 0 to 1000 progress scale used by onProgressChanged. For example, 0.75
     * on 0.4 to 2.5 gives 0.35 / 2.1 ≈ 0.167, which is 167. An empty or inverted range gives 0.
     */
    private static int progressFor(float value, float min, float max) {
        if (max <= min) {
            return 0;
        }
        float fraction = clamp((value - min) / (max - min), 0f, 1f);
        return Math.round(fraction * 1000f);
    }

    /**
     * Whole-number values are rounded, so 60 with the suffix " FPS" becomes "60 FPS".
     */
    private static String formatValue(float value, int decimals, String suffix) {
        if (decimals <= 0) {
            return Math.round(value) + suffix;
        }
        // Locale.US keeps '.' as the decimal separator whatever the device locale, so 1.25 with
        // two decimals becomes "1.25×".
        return String.format(Locale.US, "%." + decimals + "f%s", value, suffix);
    }

    // Each element owns four consecutive layout values.
    private static int layoutIndex(int element, int valueIndex) {
        // For example, the radar (2) with value 3 gives 0 + 8 + 3 = 11.
        return LAYOUT + element * 4 + valueIndex;
    }

    /**
     * Converts density-independent pixels to pixels, rounded. For example, dp(8) at density 2.75
     * gives 22.
     */
    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
