/*
 * Builds the consent panel in code: a title, a scrollable explanation with a tappable
 * privacy-policy link, and a single acknowledge button, arranged with an icon inside a
 * HeaderLayout. The colors switch between two palettes depending on the night-mode bit of the
 * configuration. onMeasure and onLayout place the panel inside the four padding fields and cap its
 * height to a share of the screen. onTouchEvent treats a tap that both starts and ends outside the
 * surface and icon as a dismissal and reports it to the listener. Window insets are wired up at
 * construction, and AttachStateListener requests them later if the view is not yet attached.
 */
package app.pilot;

import app.common.Encryptor;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.app.Activity;

import androidx.core.view.ViewCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;
import ua.callatix.sensor.pilot.R;

public final class ConsentView extends FrameLayout {
    public static final int DEFAULT_STATE = 0;
    /**
     * The four padding fields are read by onMeasure and onLayout as the margins around the content
     * panel.
     */
    public int topPadding;
    public int bottomPadding;
    public int leftPadding;
    public int rightPadding;
    /**
     * Set on ACTION_DOWN when the touch lands outside the surface and icon; the listener fires on
     * ACTION_UP only while it is still set.
     */
    public boolean touchStartedOutside;
    /**
     * Second constructor handler; run when an outside tap is released.
     */
    public final Function0<Unit> listener;
    public final float density;
    public final int surfaceColor;
    public final int accentColor;
    public final int strokeColor;
    public final Button acknowledgeButton;
    public final LinkSpan policyLink;
    public final TextView titleText;
    public final TextView bodyText;
    public final ScrollView scrollView;
    public final LinearLayout buttonRow;
    public final HeaderLayout contentPanel;

    /**
     * The first handler goes to the acknowledge button, the second to outside taps, and the third
     * to the policy link.
     */
    public ConsentView(Activity activity, Function0<Unit> onAccept, Function0<Unit> onDismiss, Function0<Unit> onPolicyLink) {
        super(activity);
        this.listener = onDismiss;
        this.density = getResources().getDisplayMetrics().density;
        // The masked uiMode bits equal 32 in night mode, which picks the first color of each pair
        // below.
        boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int textColor = Color.parseColor(darkMode ? "#F0F3E8" : "#20382C");
        this.surfaceColor = Color.parseColor(darkMode ? "#20382C" : "#FFFFFF");
        this.accentColor = Color.parseColor(darkMode ? "#C1D99A" : "#416B2A");
        this.strokeColor = Color.parseColor(darkMode ? "#43594C" : "#D8E5D1");
        int buttonTextColor = Color.parseColor(darkMode ? "#14251E" : "#EFF5EC");
        Button button = new Button(getContext());
        button.setId(R.id.consent_acknowledge);
        button.setText("Погоджуюсь");
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setTextSize(15.0f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Both minimum-height setters are called because Button and View keep separate minimums;
        // 48 dp keeps the button a comfortable touch size.
        button.setMinHeight(dpToPx(48));
        button.setMinimumHeight(dpToPx(48));
        button.setStateListAnimator(null);
        button.setElevation(0.0f);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(this.accentColor);
        buttonBackground.setCornerRadius(dpToPx(12));
        // The inset keeps the 4 dp vertical gap outside the rounded fill, so the touch area stays
        // taller than the drawn shape.
        button.setBackground(new InsetDrawable(buttonBackground, 0, dpToPx(4), 0, dpToPx(4)));
        button.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        button.setTextColor(buttonTextColor);
        button.setOnClickListener(new ClickHandler(onAccept, 2));
        // The text color is passed to the shared tint helper as well, so the button's text and
        // tint use the same color.
        Closeables.applyRipple(button, buttonTextColor);
        this.acknowledgeButton = button;
        this.policyLink = new LinkSpan(onPolicyLink, this);
        TextView titleView = new TextView(activity);
        titleView.setId(R.id.consent_title);
        titleView.setText("Передавання даних");
        titleView.setTextSize(18.0f);
        titleView.setTextColor(textColor);
        titleView.setIncludeFontPadding(false);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AccessibilityHelper.setHeading(titleView);
        }
        this.titleText = titleView;
        TextView explanationView = new TextView(activity);
        explanationView.setId(R.id.consent_explanation);
        SpannableString explanationText = new SpannableString("Я у фоні передаватиму на сервер стан живлення, час і номер датчика. Так ти й запрошені користувачі бачитимете, чи є світло. Деталі — у політиці конфіденційності.");
        String explanation = "Я у фоні передаватиму на сервер стан живлення, час і номер датчика. Так ти й запрошені користувачі бачитимете, чи є світло. Деталі — у політиці конфіденційності.";
        // The span below needs the phrase's start index, so a missing phrase stops construction
        // instead of placing the link at a wrong position.
        int linkStart = StringsKt.indexOf(explanation, "політиці конфіденційності", 0, false);
        if (linkStart < 0) {
            throw new IllegalStateException("Check failed.");
        }
        // The link covers the 25 characters of the privacy policy phrase.
        explanationText.setSpan(this.policyLink, linkStart, linkStart + 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        explanationView.setText(explanationText);
        explanationView.setTextSize(14.0f);
        explanationView.setTextColor(textColor);
        explanationView.setIncludeFontPadding(false);
        explanationView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        explanationView.setLineSpacing(dpToPx(2), 1.0f);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps; the zero highlight
        // color hides the pressed-link background.
        explanationView.setMovementMethod(LinkMovementMethod.getInstance());
        explanationView.setHighlightColor(Color.TRANSPARENT);
        this.bodyText = explanationView;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setId(R.id.consent_scroll);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(true);
        scrollView.setMinimumHeight(dpToPx(48));
        this.scrollView = scrollView;
        this.buttonRow = new LinearLayout(activity);
        setId(R.id.consent_dialog_view);
        this.scrollView.addView(this.bodyText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttonRow = this.buttonRow;
        buttonRow.setGravity(Gravity.END);
        buttonRow.setBaselineAligned(false);
        buttonRow.addView(this.acknowledgeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PanelLayout surface = new PanelLayout(this, activity);
        ImageView icon = new ImageView(activity);
        icon.setId(R.id.consent_icon);
        icon.setImageResource(R.drawable.callatix_logo_fit);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription(null);
        // The decorative icon is excluded from accessibility, which matches its null content
        // description.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // HeaderLayout receives the icon and panel as constructor arguments as well as adding them
        // as children, so it can lay them out together.
        HeaderLayout header = new HeaderLayout(activity, icon, this, surface);
        header.addView(icon);
        header.addView(surface);
        this.contentPanel = header;
        addView(this.contentPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The system-bar insets become the four padding fields, and the view is laid out again.
        InsetsListener insetsListener = new InsetsListener(false, new Encryptor(10, this));
        ViewCompat.setOnApplyWindowInsetsListener(this, insetsListener);
        // Insets are requested at once if the view is already attached; otherwise the one-shot
        // AttachStateListener does it on attach.
        if (isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(this);
            return;
        }
        addOnAttachStateChangeListener(new AttachStateListener());
    }

    /** Whether the touch point lies inside the descendant view with the given id. */
    public static final boolean isTouchInside(ConsentView consentView, MotionEvent event, int id) {
        // The id must belong to a descendant, since a missing view leaves nothing to measure. The
        // descendant's bounds are shifted into this view's coordinates, so a child 40 px wide at
        // offset (20, 100) tests against the rectangle from (20, 100) to (60, 100 + its height).
        View view = consentView.findViewById(id);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        consentView.offsetDescendantRectToMyCoords(view, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Example: 48 dp at density 2.75 gives round(132.0) = 132 px.
     */
    public final int dpToPx(int dp) {
        return MathKt.roundToInt(dp * this.density);
    }

    /**
     * getAcknowledgeButton and getAgreeButton return the same button, as getBodyText and
     * getExplanation return the same text view.
     */
    public final Button getAcknowledgeButton() {
        return this.acknowledgeButton;
    }

    public final Button getAgreeButton() {
        return this.acknowledgeButton;
    }

    public final TextView getBodyText() {
        return this.bodyText;
    }

    public final TextView getExplanation() {
        return this.bodyText;
    }

    public final ClickableSpan getPolicyLink() {
        return this.policyLink;
    }

    public final ScrollView getScroll() {
        return this.scrollView;
    }

    public final TextView getTitleText() {
        return this.titleText;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The panel starts at the left and top padding and keeps its measured height; its right
        // edge is inset by the right padding, and the bottom padding only adds to the measured
        // height.
        int panelTop = this.topPadding;
        HeaderLayout panel = this.contentPanel;
        panel.layout(this.leftPadding, panelTop, getWidth() - this.rightPadding, this.topPadding + panel.getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // At most 85% of the screen height unless the parent asks for an exact size.
        int height = MathKt.roundToInt(getResources().getDisplayMetrics().heightPixels * 0.85f);
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        // Integer.MIN_VALUE is AT_MOST, which caps the 85% height by the parent's size; 1073741824
        // is EXACTLY, which takes the parent's size; UNSPECIFIED keeps 85%. Example: a 2000 px
        // screen under AT_MOST 1500 gives min(1700, 1500) = 1500.
        if (mode != View.MeasureSpec.AT_MOST) {
            if (mode == View.MeasureSpec.EXACTLY) {
                height = View.MeasureSpec.getSize(heightMeasureSpec);
            }
        } else {
            height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        int availableHeight = (height - this.topPadding) - this.bottomPadding;
        // Padding larger than the height clamps to 0 rather than passing a negative size into a
        // MeasureSpec.
        int clampedHeight = availableHeight < 0 ? 0 : availableHeight;
        int availableWidth = (width - this.leftPadding) - this.rightPadding;
        // The panel gets exactly the padded width but at most the padded height, so it may be
        // shorter than the cap.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth >= 0 ? availableWidth : 0, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(clampedHeight, View.MeasureSpec.AT_MOST);
        HeaderLayout panel = this.contentPanel;
        panel.measure(widthSpec, heightSpec);
        // The view's own height is the panel plus top and bottom padding, resolved against the
        // parent's spec.
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(this.topPadding + panel.getMeasuredHeight() + this.bottomPadding, heightMeasureSpec));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        int actionMasked = event.getActionMasked();
        // Action 0 is DOWN, 1 is UP and 3 is CANCEL; a cancelled gesture clears the flag without
        // dismissing.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_CANCEL) {
                    this.touchStartedOutside = false;
                }
            } else if (this.touchStartedOutside) {
                this.touchStartedOutside = false;
                this.listener.invoke();
                return true;
            }
        } else {
            // A tap that starts outside the surface and the icon dismisses on release.
            boolean outside = false;
            if (!isTouchInside(this, event, R.id.consent_surface) && !isTouchInside(this, event, R.id.consent_icon)) {
                outside = true;
            }
            this.touchStartedOutside = outside;
            if (outside) {
                // Consuming the DOWN is needed for the matching UP to reach this view.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
