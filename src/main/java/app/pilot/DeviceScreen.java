/*
 * Builds the whole sensor screen in code, with no XML layouts. The constructor creates a fixed
 * root that holds a pull-to-refresh scroll view, a full-screen image overlay and a centred refresh
 * prompt. It then calls render, which fills the width-limited content column from a SensorUiState.
 * Each render call removes every child and rebuilds, in order, the header, the progress bar, an
 * optional permission and power-saver card, the sensor status card, and either the pairing QR card
 * or its generate button, followed by the guide button. The view references kept in public fields
 * are replaced or nulled on every render, so code that updates them must read them again
 * afterwards. The small factories share the theme colours, density and font scale captured at
 * construction, and hideOverlay and clearQr reset the overlay and pairing-code state.
 */
package app.pilot;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import ua.callatix.sensor.pilot.R;

/**
 * Holds a theme palette chosen once from the night-mode flag, the current UI state, and direct
 * references to the views that other code updates in place between renders.
 */
public final class DeviceScreen {
    public Button sendButton;
    public Button monitorButton;
    /**
     * Bitmap shown by the overlay image. hideOverlay recycles it and clears this field, so once
     * assigned the screen owns it.
     */
    public Bitmap overlayBitmap;
    public boolean overlayVisible;
    /**
     * These pairing-card references stay null after any render in which needsQrCode was false, so
     * readers must null-check them.
     */
    public PanelLayout qrPanel;
    public ImageView qrImage;
    public LinearLayout invalidCodeLayout;
    public WrappingTextView invalidCodeLabel;
    public WrappingTextView qrLoadingLabel;
    public PinCodeView pinCodeView;
    public WrappingTextView manualCodeLabel;
    public Button qrButton;
    public WrappingTextView timerLabel;
    public StatusIconView timerIcon;
    public WrappingTextView qrHintLabel;
    public EditText codeInput;
    public ProgressBar progressBar;
    public int mode;
    public List items;
    public LinearLayout header;
    public LinearLayout body;
    public LinearLayout mainColumn;
    public LinearLayout qrColumn;
    public WrappingTextView addressLabel;
    public WrappingTextView subscriptionLabel;
    public WrappingTextView powerLabel;
    public WrappingTextView signalLabel;
    public StatusIconView sensorIcon;
    public final Activity activity;
    public final ScreenCallbacks callbacks;
    /**
     * Font scale and density are read once and are final, so a configuration change only affects a
     * newly built DeviceScreen. Every size helper below multiplies by them.
     */
    public final float fontScale;
    public final float density;
    /**
     * Each colour is picked from a dark or light pair in the constructor and never changes
     * afterwards.
     */
    public final int backgroundColor;
    public final int cardColor;
    public final int textColor;
    public final int accentColor;
    public final int secondaryTextColor;
    public final int warningColor;
    public final int strokeColor;
    public final int surfaceColor;
    public final int statusColor;
    public final int errorColor;
    public SensorUiState state;
    /**
     * Long.MIN_VALUE means no code time is recorded. Both render and clearQr put this value back.
     */
    public long shownQrRevision;
    /**
     * Column that render empties and refills. hideOverlay resets its translation and its render
     * effect.
     */
    public final WidthLimitedLayout content;
    public final PullRefreshScrollView scrollView;
    public final ImageView overlayImage;
    public final FrameLayout refreshOverlay;
    public final WrappingTextView refreshLabel;
    public final FrameLayout root;

    /**
     * Order matters here. The palette fields must be set before any helper runs, because
     * createLabel, createButton and makeRoundBackground read them. render runs last, once every
     * final view field has been assigned.
     */
    public DeviceScreen(Activity activity, ScreenCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        boolean darkTheme;
        // Masks uiMode with the night-mode mask (48) and compares the result with the night-yes
        // value (32). Any other night flag selects the light palette.
        darkTheme = (this.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        this.fontScale = this.activity.getResources().getConfiguration().fontScale;
        this.density = this.activity.getResources().getDisplayMetrics().density;
        this.backgroundColor = Color.parseColor(darkTheme ? "#14251E" : "#EFF5EC");
        this.cardColor = Color.parseColor(darkTheme ? "#20382C" : "#FFFFFF");
        this.textColor = Color.parseColor(darkTheme ? "#F0F3E8" : "#20382C");
        this.accentColor = Color.parseColor(darkTheme ? "#C1D99A" : "#416B2A");
        this.secondaryTextColor = Color.parseColor(darkTheme ? "#BCC9BD" : "#52654F");
        this.warningColor = Color.parseColor(darkTheme ? "#F1AD72" : "#A94A24");
        this.strokeColor = Color.parseColor(darkTheme ? "#43594C" : "#D8E5D1");
        this.surfaceColor = Color.parseColor(darkTheme ? "#3B5143" : "#F4F7F0");
        this.statusColor = Color.parseColor(darkTheme ? "#D7FF91" : "#205C32");
        this.errorColor = Color.parseColor(darkTheme ? "#FF9688" : "#9B352C");
        // render needs a state immediately, so the screen starts from this fixed default state and
        // the first render has something to draw.
        this.state = new SensorUiState(true, true, "on", 0, false, "—", "—", new AccessState(true, true, true, false, false, false), true, false, false, false, false, null, 0L, null, false, true, null, "unknown", false, null);
        this.shownQrRevision = Long.MIN_VALUE;
        // Vertical content column padded 18dp at the sides, 14dp at the top and 22dp at the
        // bottom. At density 2.0 the side padding becomes 36px.
        final WidthLimitedLayout layout = new WidthLimitedLayout(this, this.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(22));
        layout.setBackgroundColor(this.backgroundColor);
        this.content = layout;
        final PullRefreshScrollView pullScrollView = new PullRefreshScrollView(this, this.activity);
        this.scrollView = pullScrollView;
        final FrameLayout rootLayout = new FrameLayout(this.activity);
        rootLayout.setBackgroundColor(this.backgroundColor);
        // Children of a FrameLayout draw in the order they are added. The scroll view sits at the
        // bottom, the overlay image above it and the refresh prompt on top.
        rootLayout.addView(pullScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ImageView overlay = new ImageView(rootLayout.getContext());
        // FIT_XY stretches the overlay bitmap over the whole root. The image starts gone and is
        // kept out of accessibility because it is purely visual.
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        overlay.setVisibility(View.GONE);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.overlayImage = overlay;
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout refreshPrompt = new FrameLayout(rootLayout.getContext());
        refreshPrompt.setVisibility(View.GONE);
        // NO_HIDE_DESCENDANTS keeps the prompt and its image out of accessibility entirely.
        refreshPrompt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        this.refreshOverlay = refreshPrompt;
        final ImageView promptImage = new ImageView(rootLayout.getContext());
        promptImage.setId(R.id.refresh_prompt_image);
        promptImage.setImageResource(R.drawable.pull_refresh_prompt);
        promptImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is 104 by 128dp, anchored at the top and centred horizontally; gravity 49 is
        // TOP combined with CENTER_HORIZONTAL.
        refreshPrompt.addView(promptImage, new FrameLayout.LayoutParams(dpToPx(104), dpToPx(128), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        final WrappingTextView label = this.createLabel("Оновити QR", 18.0f, this.accentColor, true);
        label.setId(R.id.refresh_prompt_label);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
        label.setBackground(this.makeRoundBackground(this.cardColor, 12, true));
        label.setVisibility(View.GONE);
        this.refreshLabel = label;
        final FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The label starts 98dp down, which is 30dp above the image's 128dp bottom edge, so the
        // rounded pill overlaps the lower part of the picture.
        labelParams.topMargin = dpToPx(98);
        refreshPrompt.addView(label, labelParams);
        // The prompt container wraps its content and sits in the centre of the root (gravity 17 is
        // CENTER).
        rootLayout.addView(refreshPrompt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.root = rootLayout;
        this.render(this.state);
    }

    /**
     * Rebuilds the screen from scratch for the given state instead of patching existing views. Any
     * view references from a previous render become detached, and nulling the fields stops later
     * updates from reaching them. Sections are appended in a fixed order: header, progress bar,
     * then a body holding the main column above the QR column.
     */
    public final void render(SensorUiState state) {
        final EditText input = this.codeInput;
        if (input != null) {
            final Editable text = input.getText();
            if (text != null) {
                text.toString();
            }
        }

        final WidthLimitedLayout layout = this.content;
        // Clearing first means that calling render twice with the same state yields one copy of
        // every section, not two.
        layout.removeAllViews();
        this.qrPanel = null;
        this.pinCodeView = null;
        this.manualCodeLabel = null;
        this.qrImage = null;
        this.invalidCodeLayout = null;
        this.invalidCodeLabel = null;
        this.qrLoadingLabel = null;
        this.qrButton = null;
        this.timerLabel = null;
        this.timerIcon = null;
        this.qrHintLabel = null;
        this.codeInput = null;
        this.sendButton = null;
        this.monitorButton = null;
        // A fresh render has no code on screen yet, so the recorded code time is reset together
        // with the views.
        this.shownQrRevision = Long.MIN_VALUE;

        // Header: settings icon, title, address and subscription hint
        final LinearLayout headerRow = this.createRow();
        headerRow.setId(R.id.header_row);
        this.header = headerRow;
        final FrameLayout settingsButton = new FrameLayout(this.activity);
        settingsButton.setMinimumWidth(dpToPx(48));
        settingsButton.setMinimumHeight(dpToPx(48));
        settingsButton.setClickable(true);
        settingsButton.setFocusable(true);
        settingsButton.setContentDescription("Деталі та налаштування датчика");
        // The tap target is at least 48 by 48dp. The listener receives this screen and 0; the
        // pairing heading further down uses the same listener type with 1.
        settingsButton.setOnClickListener(new ActionClickListener(this, 0));
        Closeables.applyRipple(settingsButton, this.accentColor);
        final ImageView settingsIcon = new ImageView(settingsButton.getContext());
        settingsIcon.setImageResource(R.drawable.ic_header_details);
        // A null description keeps the icon silent, so screen readers announce only the
        // container's description.
        settingsIcon.setContentDescription(null);
        settingsButton.addView(settingsIcon, new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), Gravity.CENTER));
        final LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        settingsParams.rightMargin = dpToPx(8);
        headerRow.addView(settingsButton, settingsParams);
        final LinearLayout titleColumn = this.createColumn();
        final WrappingTextView title = this.createLabel("Світло · Датчик", 22.0f, this.accentColor, true);
        title.setPadding(0, 0, 0, this.dpToPx(3));
        titleColumn.addView(title);
        // Large font scales stack the header texts vertically
        final boolean largeFont = this.fontScale >= 1.5f;
        LinearLayout addressRow;
        if (largeFont) {
            addressRow = this.createColumn();
        }
        else {
            addressRow = this.createRow();
        }
        final String addressText = state.getAddressText();
        final int secondary = this.secondaryTextColor;
        final WrappingTextView address = this.createLabel(addressText, 13.0f, secondary, false);
        // A single line with an end ellipsis keeps a long address from pushing the subscription
        // hint out of the row.
        address.setMaxLines(1);
        address.setEllipsize(TextUtils.TruncateAt.END);
        this.addressLabel = address;
        LinearLayout.LayoutParams addressParams;
        if (largeFont) {
            addressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else {
            addressParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        }
        addressRow.addView(address, addressParams);

        // The subscription hint is always added, in the error colour, whatever the state says.
        final WrappingTextView subscription = createLabel("(Оновіть підписку)", 13.0f, this.errorColor, false);
        subscription.setMaxLines(2);
        this.subscriptionLabel = subscription;
        LinearLayout.LayoutParams subscriptionParams;
        if (largeFont) {
            subscriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else {
            (subscriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).leftMargin = dpToPx(3);
        }
        addressRow.addView(subscription, subscriptionParams);
        titleColumn.addView(addressRow);
        final LinearLayout header1 = this.header;
        // Guard on header, which was assigned earlier in this same call; it throws only if that
        // assignment is removed or moved.
        if (header1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("header");
            throw null;
        }
        header1.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        final LinearLayout header2 = this.header;
        if (header2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("header");
            throw null;
        }
        final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = this.dpToPx(16);
        layout.addView(header2, headerParams);
        // Indeterminate horizontal bar, 3dp tall, placed under the header. Other code can reach it
        // through progressBar.
        final ProgressBar bar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setContentDescription("Оновлення коду");
        this.progressBar = bar;
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(3)));
        final LinearLayout bodyLayout = this.createColumn();
        bodyLayout.setBaselineAligned(false);
        this.body = bodyLayout;
        // The body is vertical, so the main column and the QR column stack top to bottom, each at
        // full width.
        this.mainColumn = this.createColumn();
        this.qrColumn = this.createColumn();
        final LinearLayout body1 = this.body;
        if (body1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        final LinearLayout main1 = this.mainColumn;
        if (main1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainColumn");
            throw null;
        }
        body1.addView(main1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout body2 = this.body;
        if (body2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        final LinearLayout qr1 = this.qrColumn;
        if (qr1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("qrColumn");
            throw null;
        }
        body2.addView(qr1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout body3 = this.body;
        if (body3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        layout.addView(body3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Permission / power saver card with optional details
        final boolean blocked = state.hasProblem();
        // The permission card appears when access is blocked or when details are expanded. With
        // details alone, the card holds only the details column.
        final boolean details = state.details;
        final int mainTextColor = this.textColor;
        if (blocked || details) {
           final LinearLayout main2 = this.mainColumn;
           if (main2 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("mainColumn");
              throw null;
           }
           final LinearLayout card = this.addCard(main2);
           card.setId(R.id.permission_card);
           final AccessState access = state.access;
           final int warning = this.warningColor;
           final boolean powerSaver = access.powerSaveMode;
           // The icon, title, subtitle and action row are drawn only for a blocked state; the icon
           // shows bell-off when there is no access and clock otherwise.
           if (state.hasProblem()) {
              final LinearLayout warningRow = this.createRow();
              warningRow.setPadding(0, this.dpToPx(4), 0, this.dpToPx(20));
              final StatusIconView warningIcon = new StatusIconView(this, state.getNoAccess() ? "bell-off" : "clock", null, warning);
              final float warningScale = this.fontScale;

              // The icon side is 40dp scaled by the font scale, capped at 1.5x. A font scale of
              // 2.0 gives 60dp, and 1.0 gives 40dp.
              final LinearLayout.LayoutParams warningIconParams = new LinearLayout.LayoutParams(this.dpToPxFloat(Math.min(warningScale, 1.5f) * 40.0f), this.dpToPxFloat(Math.min(warningScale, 1.5f) * 40.0f));
              warningIconParams.rightMargin = this.dpToPx(12);
              warningRow.addView(warningIcon, warningIconParams);
              final LinearLayout warningTexts = this.createColumn();
              String warningTitle;
              if (state.getNoAccess()) {
                 warningTitle = "Налаштуйте датчик";
              } else {
                 warningTitle = "Енергозбереження";
              }
              warningTexts.addView(this.createLabel(warningTitle, 18.0f, mainTextColor, true));
              String warningText;
              // Three cases are chosen here. No access with power saver on gets the combined
              // message. No access alone gets the permissions message. Any other blocked state
              // gets the power-saver message.
              if (!state.getNoAccess() || !powerSaver) {
                 if (state.getNoAccess()) {
                    warningText = "Дозвольте сповіщення й роботу у фоні.";
                 } else {
                    warningText = "Сигнали можуть затримуватися.";
                 }
              } else {
                 warningText = "Дозволи та енергозбереження.";
              }
              final WrappingTextView warningLabel = this.createLabel(warningText, 14.0f, secondary, false);
              final LinearLayout.LayoutParams warningTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              warningTextParams.topMargin = this.dpToPx(2);
              warningTexts.addView(warningLabel, warningTextParams);
              warningRow.addView(warningTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
              card.addView(warningRow);
              String actionText;
              if (state.getNoAccess()) {
                 actionText = "Дозволи";
              } else {
                 actionText = "Налаштувати";
              }
              // The action targets PERMISSIONS when access is missing and SAVER otherwise. The
              // button is drawn as primary only when the details kind equals notice.
              final Button actionButton = this.createButton(actionText, state.getNoAccess() ? Screen.PERMISSIONS : Screen.SAVER, state.getDetailsKind().equals("notice"));
              // addButtonRow recognises this id and gives this button double weight in a row.
              actionButton.setId(R.id.permission_action_button);
              String toggleText;
              if (details) {
                 toggleText = "Згорнути";
              } else {
                 toggleText = "Деталі";
              }
              // The toggle's label flips with the details flag, so the same DETAILS action both
              // expands and collapses.
              final Button detailsToggle = this.createButton(toggleText, Screen.DETAILS, false);
              detailsToggle.setId(R.id.details_toggle);
              this.addButtonRow(card, actionButton, detailsToggle);
           }

           if (details) {
              final LinearLayout detailsColumn = this.createColumn();
              detailsColumn.setId(R.id.details_column);

              // Background work counts as allowed only if the app is battery-exempt and neither
              // background nor data use is restricted. Any single restriction turns this row into
              // a warning.
              final boolean backgroundAllowed = access.batteryExempt && !access.backgroundRestricted && !access.dataRestricted;
              // Notifications count as allowed only when both the runtime permission and visible
              // notifications are granted.
              final boolean notificationsAllowed = access.runtimeNotification && access.visibleNotification;
              // Large font scales select shorter wordings for the notification and saver rows.
              final boolean compact = this.fontScale >= 1.5f;
              String bellIcon;
              if (notificationsAllowed) {
                 bellIcon = "bell";
              }
              else {
                 bellIcon = "bell-off";
              }
              String notificationText;
              if (notificationsAllowed) {
                 notificationText = "Сповіщення: дозволено";
              }
              else if (compact) {
                 notificationText = "Сповіщення: дозвольте";
              }
              else {
                 notificationText = "Сповіщення: потрібен дозвіл";
              }
              String backgroundText;
              if (backgroundAllowed) {
                 backgroundText = "У фоні: дозволено";
              }
              else {
                 backgroundText = "У фоні: налаштуйте";
              }
              String saverState;
              if (powerSaver) {
                 saverState = "увімкнена";
              }
              else {
                 saverState = "вимкнена";
              }
              String saverText;
              if (compact) {
                 saverText = "Економія: ".concat(saverState);
              }
              else {
                 saverText = "Економія заряду: ".concat(saverState);
              }
              // Each notice becomes a row with a 20dp icon and a weighted label. A passing notice
              // gets an accent icon and secondary text, and a failing one uses the warning colour
              // for both. The saver notice passes when power saver is off.
              for (final Notice notice : CollectionsKt.listOf(new Notice[]{new Notice(bellIcon, notificationText, notificationsAllowed), new Notice("settings", backgroundText, backgroundAllowed), new Notice("clock", saverText, !powerSaver)})) {
                 final String icon = notice.icon;
                 final boolean ok = notice.ok;
                 final LinearLayout noticeRow = this.createRow();
                 noticeRow.setPadding(0, this.dpToPx(4), 0, this.dpToPx(4));
                 int iconColor;
                 if (ok) {
                    iconColor = this.accentColor;
                 }
                 else {
                    iconColor = warning;
                 }
                 final StatusIconView noticeIcon = new StatusIconView(this, icon, null, iconColor);
                 final LinearLayout.LayoutParams noticeIconParams = new LinearLayout.LayoutParams(this.dpToPx(20), this.dpToPx(20));
                 noticeIconParams.rightMargin = this.dpToPx(10);
                 noticeRow.addView(noticeIcon, noticeIconParams);
                 int labelColor;
                 if (ok) {
                    labelColor = secondary;
                 }
                 else {
                    labelColor = warning;
                 }
                 noticeRow.addView(this.createLabel(notice.text, 13.0f, labelColor, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                 detailsColumn.addView(noticeRow);
              }

              // The phone-restrictions button is added only when the state reports oem.
              if (state.oem) {
                 final Button oemButton = this.createButton("Обмеження", Screen.PHONE, false);
                 oemButton.setId(R.id.oem_settings_button);
                 oemButton.setContentDescription("Відкрити фонові обмеження телефона");
                 detailsColumn.addView(oemButton);
              }

              final Button privacyButton = this.createButton("Політика конфіденційності", Screen.PRIVACY, false);
              privacyButton.setId(R.id.privacy_button);
              detailsColumn.addView(privacyButton);
              final Button deleteButton = this.createButton("Видалити дані датчика", Screen.DELETION, false);
              deleteButton.setId(R.id.delete_data_button);
              detailsColumn.addView(deleteButton);
              // The details column goes below the action row, inside the same card.
              card.addView(detailsColumn);
           }
        }

        // Sensor status and controls
        final LinearLayout main3 = this.mainColumn;
        if (main3 == null) {
           Intrinsics.throwUninitializedPropertyAccessException("mainColumn");
           throw null;
        }
        final LinearLayout statusCard = this.addCard(main3);
        statusCard.setId(R.id.status_card);
        final LinearLayout statusRow = this.createRow();
        statusRow.setId(R.id.status_row);
        int top;
        // Usable states leave room for the button row below (4dp top, 20dp bottom). Otherwise the
        // status row is padded evenly with 12dp on both sides.
        if (state.isUsable()) {
           top = 4;
        }
        else {
           top = 12;
        }
        int bottom;
        if (state.isUsable()) {
           bottom = 20;
        }
        else {
           bottom = 12;
        }
        statusRow.setPadding(0, this.dpToPx(top), 0, this.dpToPx(bottom));

        // Status icon
        final StatusIconView statusIcon = new StatusIconView(this, "sensor", state.getStatusKind(), this.statusColor);
        this.sensorIcon = statusIcon;
        final float statusScale = this.fontScale;

        // Same capped sizing as the warning icon: 40dp times the font scale, at most 60dp.
        final LinearLayout.LayoutParams statusIconParams = new LinearLayout.LayoutParams(this.dpToPxFloat(Math.min(statusScale, 1.5f) * 40.0f), this.dpToPxFloat(Math.min(statusScale, 1.5f) * 40.0f));
        statusIconParams.rightMargin = this.dpToPx(12);
        statusRow.addView(statusIcon, statusIconParams);

        final LinearLayout statusTexts = this.createColumn();
        final WrappingTextView powerLabel = this.createLabel(state.getPowerLabel(), 20.0f, this.statusColor, true);
        powerLabel.setId(R.id.power_label);
        this.powerLabel = powerLabel;
        final WrappingTextView signalLabel = this.createLabel(state.getStatusText(), 14.0f, secondary, false);
        signalLabel.setId(R.id.signal_label);
        this.signalLabel = signalLabel;
        final WrappingTextView powerView = this.powerLabel;
        if (powerView == null) {
           Intrinsics.throwUninitializedPropertyAccessException("power");
           throw null;
        }
        statusTexts.addView(powerView);
        final WrappingTextView signalView = this.signalLabel;
        if (signalView == null) {
           Intrinsics.throwUninitializedPropertyAccessException("signal");
           throw null;
        }
        final LinearLayout.LayoutParams signalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signalParams.topMargin = this.dpToPx(2);
        statusTexts.addView(signalView, signalParams);
        statusRow.addView(statusTexts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        statusCard.addView(statusRow);
        // Monitor and send buttons exist only for usable states. Otherwise monitorButton and
        // sendButton stay null from the reset above.
        if (state.isUsable()) {
           final boolean enabled = state.enabled;
           String monitorText;
           if (enabled) {
              monitorText = "Зупинити";
           }
           else {
              monitorText = "Запустити";
           }
           // The monitor button is primary when the details kind is monitor. Otherwise its normal
           // background is replaced below.
           final Button monitorToggle = this.createButton(monitorText, Screen.MONITOR, state.getDetailsKind().equals("monitor"));
           monitorToggle.setId(R.id.monitor_button);
           if (!state.getDetailsKind().equals("monitor")) {
              // Colour 0 is fully transparent, so this leaves only the stroked rounded outline.
              monitorToggle.setBackground(this.makeRoundBackground(Color.TRANSPARENT, 16, true));
           }
           String monitorDescription;
           if (enabled) {
              monitorDescription = "Зупинити датчик";
           }
           else {
              monitorDescription = "Запустити датчик";
           }
           monitorToggle.setContentDescription(monitorDescription);
           this.monitorButton = monitorToggle;
           String sendText;
           // Problem states relabel the send button as a retry. The action is RETRY in both cases.
           if (state.needsAttention()) {
              sendText = "Повторити";
           }
           else {
              sendText = "Надіслати";
           }
           final Button retryButton = this.createButton(sendText, Screen.RETRY, state.getDetailsKind().equals("retry"));
           retryButton.setId(R.id.retry_button);
           String sendDescription;
           if (state.needsAttention()) {
              sendDescription = "Повторити надсилання сигналу";
           }
           else {
              sendDescription = "Надіслати сигнал";
           }
           retryButton.setContentDescription(sendDescription);
           this.sendButton = retryButton;
           final Button monitor = this.monitorButton;
           // Asserts the two fields just assigned before they are laid out together.
           Intrinsics.checkNotNull(monitor);
           final Button send = this.sendButton;
           Intrinsics.checkNotNull(send);
           this.addButtonRow(statusCard, monitor, send);
        }

        // Pairing QR card
        if (state.needsQrCode()) {
           final LinearLayout qr2 = this.qrColumn;
           if (qr2 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("qrColumn");
              throw null;
           }
           final LinearLayout qrCard = this.addCard(qr2);
           qrCard.setId(R.id.qr_card);
           // At 1.5x font scale and above, the heading and the timer pill stack vertically instead
           // of sharing a row.
           final boolean stacked = this.fontScale >= 1.5f;
           LinearLayout qrHeader;
           if (stacked) {
              qrHeader = this.createColumn();
           }
           else {
              qrHeader = this.createRow();
           }
           qrHeader.setMinimumHeight(this.dpToPx(48));
           final LinearLayout heading = this.createColumn();
           heading.setGravity(Gravity.CENTER_VERTICAL);
           heading.addView(this.createLabel("Підключення датчика", 16.0f, mainTextColor, true));
           final WrappingTextView hint = this.createLabel("Скануйте у «Світлі» на іншому телефоні.", 13.0f, secondary, false);
           hint.setMaxLines(1);
           hint.setEllipsize(TextUtils.TruncateAt.END);
           // The hint is hidden from accessibility; the heading column is the focusable, clickable
           // unit.
           hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
           this.qrHintLabel = hint;
           heading.addView(hint);
           heading.setId(R.id.qr_heading);
           heading.setMinimumHeight(this.dpToPx(48));
           heading.setClickable(true);
           heading.setFocusable(true);
           heading.setOnClickListener(new ActionClickListener(this, 1));
           // State descriptions exist only from API 30, so older devices skip this call.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              AccessibilityUtil.setExpandedStateDescription(heading);
           }
           Closeables.applyRipple(heading, this.accentColor);
           final LinearLayout timerPill = this.createRow();
           timerPill.setPadding(this.dpToPx(8), this.dpToPx(6), this.dpToPx(8), this.dpToPx(6));
           timerPill.setBackground(this.makeRoundBackground(Color.TRANSPARENT, 12, true));
           final StatusIconView clockIcon = new StatusIconView(this, "clock", null, secondary);
           this.timerIcon = clockIcon;
           final float clockScale = this.fontScale;

           final LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(this.dpToPxFloat(Math.min(clockScale, 1.5f) * 18.0f), this.dpToPxFloat(Math.min(clockScale, 1.5f) * 18.0f));
           clockParams.rightMargin = this.dpToPx(4);
           timerPill.addView(clockIcon, clockParams);
           // Dashes show until a timer value is written. Tabular figures give every digit the same
           // width, so changing digits do not shift the text.
           final WrappingTextView timer = this.createLabel("—:—", 18.0f, secondary, true);
           timer.setId(R.id.qr_timer);
           timer.setGravity(Gravity.CENTER);
           timer.setSingleLine(true);
           timer.setFontFeatureSettings("tnum");
           this.timerLabel = timer;
           timerPill.addView(timer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
           // When stacked, the timer pill comes first, pushed to the end edge (8388613 is END),
           // followed by the heading. Side by side, the heading takes the spare width and the
           // timer follows 12dp after it.
           if (stacked) {
              final LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              pillParams.gravity = Gravity.END;
              pillParams.bottomMargin = this.dpToPx(4);
              qrHeader.addView(timerPill, pillParams);
              qrHeader.addView(heading);
           }
           else {
              qrHeader.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
              final LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              pillParams.leftMargin = this.dpToPx(12);
              qrHeader.addView(timerPill, pillParams);
           }

           qrCard.addView(qrHeader);
           // QR panel holds the code image, the loading text and the invalid-code banner
           final PanelLayout panel = new PanelLayout(this, this.activity);
           panel.setPadding(this.dpToPx(8), this.dpToPx(8), this.dpToPx(8), this.dpToPx(8));
           // -1 is opaque white, so the code gets a white backing in both themes. clipToOutline
           // trims the children to the 12dp rounded corners.
           panel.setBackground(this.makeRoundBackground(Color.WHITE, 12, false));
           panel.setClipToOutline(true);
           this.qrPanel = panel;
           final ImageView qrView = new ImageView(this.activity);
           qrView.setId(R.id.qr_image);
           qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
           qrView.setContentDescription("Секретний QR-код власника датчика");
           this.qrImage = qrView;
           final PanelLayout panel1 = this.qrPanel;
           Intrinsics.checkNotNull(panel1);
           // The image, the loading label and the invalid-code layout are stacked in the panel,
           // each filling it completely.
           panel1.addView(this.qrImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           final WrappingTextView loading = this.createLabel("Отримуємо код…", 14.0f, secondary, false);
           loading.setGravity(Gravity.CENTER);
           this.qrLoadingLabel = loading;
           final PanelLayout panel2 = this.qrPanel;
           Intrinsics.checkNotNull(panel2);
           panel2.addView(this.qrLoadingLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           final LinearLayout invalidLayout = this.createColumn();
           final WrappingTextView invalidLabel = this.createLabel("Код недійсний. Онови його!", 15.0f, mainTextColor, true);
           invalidLabel.setId(R.id.qr_invalid_label);
           invalidLabel.setGravity(Gravity.CENTER);
           invalidLabel.setPadding(this.dpToPx(10), this.dpToPx(8), this.dpToPx(10), this.dpToPx(16));
           invalidLabel.setBackground(new BubbleDrawable(this));
           invalidLabel.setOnLongClickListener(new DiagnosticLongClickListener(this));
           this.invalidCodeLabel = invalidLabel;
           invalidLayout.addView(invalidLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
           final ImageView invalidImage = new ImageView(invalidLayout.getContext());
           invalidImage.setId(R.id.qr_invalid_image);
           invalidImage.setImageResource(R.drawable.qr_code_invalid);
           invalidImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
           invalidImage.setContentDescription(null);
           // Height 0 with weight 1 lets the picture take whatever height the label leaves inside
           // the panel.
           invalidLayout.addView(invalidImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
           this.invalidCodeLayout = invalidLayout;
           final PanelLayout panel3 = this.qrPanel;
           Intrinsics.checkNotNull(panel3);
           panel3.addView(this.invalidCodeLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           final PanelLayout panel4 = this.qrPanel;
           // The panel is full width and 180dp tall, centred horizontally, with 24dp above and
           // 12dp below.
           final LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dpToPx(180));
           panelParams.gravity = Gravity.CENTER_HORIZONTAL;
           panelParams.topMargin = this.dpToPx(24);
           panelParams.bottomMargin = this.dpToPx(12);
           qrCard.addView(panel4, panelParams);
           final WrappingTextView manualLabel = this.createLabel("Код для ручного введення", 13.0f, secondary, false);
           manualLabel.setGravity(Gravity.CENTER);
           manualLabel.setPadding(0, 0, 0, this.dpToPx(6));
           this.manualCodeLabel = manualLabel;
           qrCard.addView(manualLabel);
           // The code view is built with the text, surface and stroke colours of the current
           // palette.
           final PinCodeView pairingCodeView = new PinCodeView(this.activity, mainTextColor, this.surfaceColor, this.strokeColor);
           pairingCodeView.setId(R.id.pin_code_view);
           this.pinCodeView = pairingCodeView;
           qrCard.addView(pairingCodeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
           // Both branches give the QR button the same id, so a lookup by id finds whichever
           // button exists.
           final Button refreshButton = this.createButton("Оновити", Screen.QR_REFRESH, false);
           refreshButton.setId(R.id.qr_button);
           refreshButton.setContentDescription("Згенерувати новий QR-код і код підключення");
           this.qrButton = refreshButton;
           qrCard.addView(refreshButton);
        }
        else {
           // Primary button shown instead of the pairing card when no code is needed yet.
           final Button generateButton = this.createButton("Згенерувати QR-код", Screen.QR, true);
           generateButton.setId(R.id.qr_button);
           generateButton.setContentDescription("Згенерувати QR-код для підключення датчика");
           this.qrButton = generateButton;
           final LinearLayout qr3 = this.qrColumn;
           if (qr3 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("qrColumn");
              throw null;
           }
           qr3.addView(generateButton);
        }

        // Setup guide
        final LinearLayout qr4 = this.qrColumn;
        if (qr4 == null) {
           Intrinsics.throwUninitializedPropertyAccessException("qrColumn");
           throw null;
        }
        final Button guideButton = this.createButton("Як налаштувати?", Screen.GUIDE, false);
        guideButton.setId(R.id.guide_button);
        // The guide button is restyled with a transparent, stroked background.
        guideButton.setBackground(this.makeRoundBackground(Color.TRANSPARENT, 16, true));
        qr4.addView(guideButton);
    }

    /**
     * Vertical LinearLayout without layout params; callers supply params when they add it.
     */
    public final LinearLayout createColumn() {
        final LinearLayout column = new LinearLayout(this.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * The radius is given in dp and converted to pixels. Colour 0 yields a transparent fill,
     * leaving only the outline when stroked. The stroke is at least 1px, so a density whose
     * conversion would round one dp down to 0 still draws a border.
     */
    public final GradientDrawable makeRoundBackground(final int color, final int radius, final boolean stroked) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius((float)this.dpToPx(radius));
        if (stroked) {
            drawable.setStroke(Math.max(1, this.dpToPx(1)), this.strokeColor);
        }
        return drawable;
    }

    /**
     * Text size is set in pixels (unit 0) as size times density times font scale. For example, 13
     * at density 2.0 and font scale 1.3 gives 33.8px, taken from the values captured at
     * construction. When medium is true the sans-serif-medium family is used.
     */
    public final WrappingTextView createLabel(final String text, final float size, final int color, final boolean medium) {
        final WrappingTextView label = new WrappingTextView(this.activity);
        label.cachedText = "";
        label.setIncludeFontPadding(false);
        label.getPaint().setLinearText(true);
        label.getPaint().setSubpixelText(true);
        // A simple break strategy with no hyphenation keeps line breaks predictable.
        label.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        // 8388627 is START combined with CENTER_VERTICAL.
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.density * this.fontScale);
        label.setTextColor(color);
        label.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // The default params are full width and wrap height. addView calls that pass their own
        // params replace them.
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    /**
     * Horizontal and vertically centred (16 is CENTER_VERTICAL). Baseline alignment is off, so
     * children of different heights are centred rather than aligned by their text baselines.
     */
    public final LinearLayout createRow() {
        final LinearLayout row = new LinearLayout(this.activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    /**
     * Places two buttons in a full-width group with 8dp above it. At large font scales they stack
     * at full width with 8dp between them. Otherwise they sit side by side, 8dp apart, sharing the
     * width by weight.
     */
    public final void addButtonRow(final LinearLayout parent, final Button first, final Button second) {
        final boolean stacked = this.fontScale >= 1.5f;
        LinearLayout group;
        if (stacked) {
            group = this.createColumn();
        }
        else {
            group = this.createRow();
        }
        // The permissions/saver button gets the wider share of the row
        final boolean wide = first.getId() == R.id.permission_action_button;
        if (stacked) {
            group.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            group.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 2.0f : 1.0f));
        }
        final LinearLayout.LayoutParams secondParams = stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        if (stacked) {
            secondParams.topMargin = this.dpToPx(8);
        }
        else {
            secondParams.leftMargin = this.dpToPx(8);
        }
        group.addView(second, secondParams);
        final LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = this.dpToPx(8);
        parent.addView(group, groupParams);
    }

    /**
     * Builds a full-width button with an 8dp top margin, a 48dp minimum height and zero minimum
     * widths, so weights in a row can shrink it. Primary buttons use an accent fill with
     * background-coloured text and no stroke; other buttons invert this and add an outline.
     */
    public final Button createButton(final String text, final Screen action, final boolean primary) {
        final Button button = new Button(this.activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        // Text size is in pixels: 15 times density times font scale, or 30px at density 2.0 and
        // scale 1.0.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.density * 15.0f * this.fontScale);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(this.dpToPx(48));
        button.setMinimumHeight(this.dpToPx(48));
        button.setPadding(this.dpToPx(13), this.dpToPx(11), this.dpToPx(13), this.dpToPx(11));
        int background = this.backgroundColor;
        if (primary) {
            background = this.accentColor;
        }
        button.setBackground(this.makeRoundBackground(background, 16, !primary));
        int textColor;
        if (primary) {
            textColor = this.backgroundColor;
        }
        else {
            textColor = this.accentColor;
        }
        button.setTextColor(textColor);
        button.getPaint().setLinearText(true);
        button.getPaint().setSubpixelText(true);
        // The extra spacing is 1.2 times the text size minus the font's ascent-to-descent height,
        // so each line becomes about 1.2 times the text size. At a 30px size with a 35px font
        // height, the extra is 36 - 35 = 1px.
        button.setLineSpacing(button.getTextSize() * 1.2f - (button.getPaint().getFontMetrics().descent - button.getPaint().getFontMetrics().ascent), 1.0f);
        // No state list animator and zero elevation remove the default raised press shadow.
        button.setStateListAnimator(null);
        button.setElevation(0.0f);
        // The tag records the action name and the style, for example QR|primary.
        button.setTag(action.name() + "|" + (primary ? "primary" : "tertiary"));
        button.setOnClickListener(new ScreenActionListener(this, action));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = this.dpToPx(8);
        button.setLayoutParams(layoutParams);
        int rippleColor;
        if (primary) {
            rippleColor = this.backgroundColor;
        }
        else {
            rippleColor = this.accentColor;
        }
        // The ripple colour matches the text colour of the chosen style.
        Closeables.applyRipple(button, rippleColor);
        return button;
    }

    /**
     * Appends a padded, rounded card to the given parent with 14dp below it and returns the card
     * for the caller to fill. The order of calls therefore decides the order of the cards.
     */
    public final LinearLayout addCard(final LinearLayout parent) {
        final LinearLayout card = this.createColumn();
        card.setPadding(this.dpToPx(18), this.dpToPx(18), this.dpToPx(18), this.dpToPx(18));
        card.setBackground(this.makeRoundBackground(this.cardColor, 22, false));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = this.dpToPx(14);
        parent.addView(card, layoutParams);
        return card;
    }

    /**
     * Returns the screen to its normal look. It hides the refresh prompt, stops any running
     * content animation, drops the render effect where supported, and empties the overlay image
     * and releases its bitmap.
     */
    public final void hideOverlay(final boolean animate) {
        final View overlay = this.refreshOverlay;
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        final View label = this.refreshLabel;
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        final WidthLimitedLayout parent = this.content;
        // Cancelling first stops an earlier animation from overriding the translation set at the
        // end.
        parent.animate().cancel();
        // Render effects exist only from API 31, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AnimationUtil.clearRenderEffect(parent);
        }
        final ImageView image = this.overlayImage;
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        if (image != null) {
            // The drawable is detached before the bitmap is recycled, so the view never draws a
            // recycled bitmap.
            image.setImageDrawable(null);
        }
        if (image != null) {
            image.setTranslationY(0.0f);
        }
        Bitmap bitmap;
        if ((bitmap = this.overlayBitmap) != null) {
            bitmap.recycle();
        }
        // Clearing the field stops a second call from recycling the same bitmap again.
        this.overlayBitmap = null;
        this.overlayVisible = false;
        // Content slides back to 0 over 180ms only when animators are enabled system-wide.
        // Otherwise it snaps back at once.
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            parent.animate().translationY(0.0f).setDuration(180L).start();
            return;
        }
        parent.setTranslationY(0.0f);
    }

    /**
     * Empties the QR image and the pin code view if the pairing card exists. Both are null after a
     * render without that card, and then the calls are skipped.
     */
    public final void clearQr() {
        final ImageView image;
        if ((image = this.qrImage) != null) {
            image.setImageDrawable(null);
        }
        final PinCodeView codeView;
        if ((codeView = this.pinCodeView) != null) {
            codeView.setCode(null);
        }
        this.shownQrRevision = Long.MIN_VALUE;
    }

    /**
     * Fractional-dp version used for font-scaled sizes. 60dp at density 2.625 gives 157.5, which
     * MathKt.roundToInt then rounds.
     */
    public final int dpToPxFloat(final float dp) {
        return MathKt.roundToInt(dp * this.density);
    }

    /**
     * Converts whole dp to pixels. 18dp at density 2.625 gives 47.25, which rounds to 47px.
     */
    public final int dpToPx(final int dp) {
        return MathKt.roundToInt(dp * this.density);
    }
}
