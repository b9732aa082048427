/*
 * Builds a panel that shows a text and a button whose clicks go to downloadListener, and that
 * calls dismissListener when a tap lands outside its image and bubble. The constructor picks a
 * dark or light palette, then nests a ScrollView, a width-capped WidthLimitedLayout and an
 * OverlayLayout that places the image against the bubble holding the text and button. Touch
 * handling records each gesture's start in downX, downY, moved and outsideTouch and resolves it on
 * release or cancel. dp converts every size here and is also used by the two layouts that hold
 * this panel.
 */
package app.pilot;

import app.common.Encryptor;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import android.app.Activity;

import androidx.core.view.ViewCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;
import ua.callatix.sensor.pilot.R;

public final class PairingPanel extends FrameLayout {
   public final Function0<Unit> dismissListener;
   public final float density;

   public float downX;
   public float downY;
   public final TextView explanation;
   public final Button downloadButton;
   public boolean moved;
   public boolean outsideTouch;
   public final LinearLayout bubble;
   public final int surfaceColor;
   public final int strokeColor;

   public PairingPanel(Activity activity, Function0<Unit> dismissListener, Function0<Unit> downloadListener) {
      super(activity);
      this.dismissListener = dismissListener;
      this.density = this.getResources().getDisplayMetrics().density;
      float fontScale = this.getResources().getConfiguration().fontScale;
      boolean darkMode;
      // The night bits of uiMode equal the night-yes value only when the system dark theme is
      // active, and every color below is then taken from the dark or light pair.
      if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
         darkMode = true;
      } else {
         darkMode = false;
      }

      String colorName;
      if (darkMode) {
         colorName = "#F0F3E8";
      } else {
         colorName = "#20382C";
      }

      int textColor = Color.parseColor(colorName);
      String surfaceName;
      if (darkMode) {
         surfaceName = "#20382C";
      } else {
         surfaceName = "#FFFFFF";
      }

      // Unlike the text and button colors, surfaceColor and strokeColor are kept in fields, so
      // they remain readable after the constructor returns.
      this.surfaceColor = Color.parseColor(surfaceName);
      if (darkMode) {
         colorName = "#C1D99A";
      } else {
         colorName = "#416B2A";
      }

      int buttonColor = Color.parseColor(colorName);
      if (darkMode) {
         colorName = "#43594C";
      } else {
         colorName = "#D8E5D1";
      }

      this.strokeColor = Color.parseColor(colorName);
      if (darkMode) {
         colorName = "#14251E";
      } else {
         colorName = "#EFF5EC";
      }

      int buttonTextColor = Color.parseColor(colorName);
      WidthLimitedLayout content = new WidthLimitedLayout(activity, this);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setGravity(Gravity.CENTER_VERTICAL);
      // Padding goes through dp, so at density 2.0 the 20 dp and 24 dp sides become 40 px and 48
      // px.
      content.setPadding(this.dp(20), this.dp(24), this.dp(20), this.dp(24));
      this.setId(R.id.pairing_panel);
      ScrollView scrollView = new ScrollView(activity);
      scrollView.setFillViewport(true);
      scrollView.setClipToPadding(true);
      // fillViewport stretches the content to at least the ScrollView's height when it is shorter,
      // and the third argument, gravity 1, centres it horizontally.
      scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
      this.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ImageView imageView = new ImageView(activity);
      imageView.setId(R.id.welcome_image);
      imageView.setImageResource(R.drawable.welcome_mascot);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setContentDescription(null);
      // The image has no content description and is excluded from accessibility, so screen readers
      // skip it and the text carries the meaning.
      imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      // The ratio is the drawable's intrinsic height over its intrinsic width, for example 600 /
      // 400 = 1.5. OverlayLayout multiplies widths by this ratio and divides heights by it.
      float imageAspect = (float)imageView.getDrawable().getIntrinsicHeight() / imageView.getDrawable().getIntrinsicWidth();
      TextView explanationView = new TextView(activity);
      explanationView.setId(R.id.welcome_text);
      explanationView.setIncludeFontPadding(false);
      // The size is given in raw pixels and already includes fontScale: a 16 dp base at density 2
      // and font scale 1.15 gives 36.8 px, and the line spacing adds 15% of that, 5.52 px.
      explanationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F * this.density * fontScale);
      explanationView.setTextColor(textColor);
      explanationView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      explanationView.setLineSpacing(0.15F * explanationView.getTextSize(), 1.0F);
      SpannableString text = new SpannableString(
         "\u041f\u0440\u0438\u0432\u0456\u0442! \u042f \u043f\u0435\u0440\u0435\u0442\u0432\u043e\u0440\u044e \u0446\u0435\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0430 \u0434\u0430\u0442\u0447\u0438\u043a \u0441\u0432\u0456\u0442\u043b\u0430.\n\n\u0417\u0430\u043b\u0438\u0448 \u0439\u043e\u0433\u043e \u0432\u0434\u043e\u043c\u0430 \u043d\u0430 \u0437\u0430\u0440\u044f\u0434\u0446\u0456 \u0437 \u0456\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u043e\u043c. \u041d\u0430 \u0456\u043d\u0448\u043e\u043c\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0456 \u0432\u0456\u0434\u043a\u0440\u0438\u0439 \u00ab\u0421\u0432\u0456\u0442\u043b\u043e\u00bb \u0437 Premium \u0456 \u0432\u0456\u0434\u0441\u043a\u0430\u043d\u0443\u0439 \u043c\u0456\u0439 QR-\u043a\u043e\u0434."
      );
      // the first paragraph is shown in bold
      text.setSpan(new StyleSpan(Typeface.BOLD), 0, StringsKt.indexOf(text, "\n\n", 0, false), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      explanationView.setText(text);
      explanationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      this.explanation = explanationView;
      Button button = new Button(activity);
      button.setId(R.id.welcome_download_button);
      button.setText("\u0417\u0430\u0432\u0430\u043d\u0442\u0430\u0436\u0438\u0442\u0438 \u00ab\u0421\u0432\u0456\u0442\u043b\u043e\u00bb");
      button.setAllCaps(false);
      button.setIncludeFontPadding(false);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0F * this.density * fontScale);
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      button.setMinHeight(this.dp(48));
      button.setMinimumHeight(this.dp(48));
      button.setPadding(this.dp(13), this.dp(11), this.dp(13), this.dp(11));
      button.setStateListAnimator(null);
      button.setElevation(0.0F);
      GradientDrawable background = new GradientDrawable();
      background.setColor(buttonColor);
      background.setCornerRadius(this.dp(16));
      button.setBackground(background);
      button.setTextColor(buttonTextColor);
      // Clicks go to downloadListener through ClickHandler, whereas dismissListener is called only
      // from touch handling.
      button.setOnClickListener(new ClickHandler(downloadListener, 1));
      Closeables.applyRipple(button, buttonTextColor);
      this.downloadButton = button;
      LinearLayout bubbleLayout = new LinearLayout(activity);
      bubbleLayout.setOrientation(LinearLayout.VERTICAL);
      bubbleLayout.setPadding(this.dp(18), this.dp(30), this.dp(18), this.dp(18));
      bubbleLayout.setBackground(new BubbleDrawable(this));
      bubbleLayout.addView(this.explanation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      buttonParams.topMargin = this.dp(24);
      bubbleLayout.addView(this.downloadButton, buttonParams);
      this.bubble = bubbleLayout;
      OverlayLayout overlay = new OverlayLayout(activity, this, imageAspect, imageView);
      // With clipping off, the overlay's children may draw beyond its own bounds.
      overlay.setClipChildren(false);
      overlay.addView(imageView);
      overlay.addView(this.bubble);
      content.addView(overlay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The ScrollView is wrapped in an Encryptor and handed to InsetsListener, which
      // ViewCompat attaches to this panel. Insets are requested at once if the panel is
      // already attached; otherwise an AttachStateListener is registered instead.
      Encryptor scrollAction = new Encryptor(9, scrollView);
      InsetsListener insetsListener = new InsetsListener(false, scrollAction);
      ViewCompat.setOnApplyWindowInsetsListener(this, insetsListener);
      if (this.isAttachedToWindow()) {
         ViewCompat.requestApplyInsets(this);
      } else {
         this.addOnAttachStateChangeListener(new AttachStateListener());
      }
   }

   public final int dp(int value) {
      // Multiplies by the display density and rounds through MathKt.roundToInt; at density
      // 2.0, dp(48) gives 96.
      return MathKt.roundToInt(value * this.density);
   }

   // True when the screen point lies on the visible part of the image or the bubble.
   public final boolean isTouchOnBubble(float x, float y) {
      // The image is looked up by the id given to it in the constructor. findViewById can return
      // null, so only non-null views are checked.
      View[] views = new View[]{this.findViewById(R.id.welcome_image), this.bubble};
      ArrayList<View> visibleViews = new ArrayList<>();

      for(int index = 0; index < 2; ++index) {
         View view = views[index];
         if (view != null) {
            visibleViews.add(view);
         }
      }

      if (!visibleViews.isEmpty()) {
         for (View view : visibleViews) {
            Rect rect = new Rect();
            int[] location = new int[2];
            boolean contains;
            // getLocalVisibleRect gives the visible part in the view's own coordinates, or false
            // when nothing is visible, and offsetting by the screen location moves it into raw
            // coordinates. For example, a view at screen (100, 400) with visible rect (0, 0, 200,
            // 300) covers (100, 400) to (300, 700), so a touch at (150.7, 650.2), truncated to
            // (150, 650), is inside.
            if (view.getLocalVisibleRect(rect)) {
               view.getLocationOnScreen(location);
               rect.offset(location[0], location[1]);
               contains = rect.contains((int)x, (int)y);
            } else {
               contains = false;
            }

            if (contains) {
               return true;
            }
         }
      }

      return false;
   }

   // A tap that starts and ends outside the image and bubble without moving dismisses the panel.
   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         // Each action down starts a new gesture, and whether that gesture begins outside the
         // image and bubble decides how all of its later events are routed.
         this.outsideTouch = !this.isTouchOnBubble(event.getRawX(), event.getRawY());
         this.downX = event.getRawX();
         this.downY = event.getRawY();
         this.moved = false;
      }

      if (this.outsideTouch) {
         ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
         // Travel beyond the scaled touch slop on either axis, measured from the down point, marks
         // the gesture as moved. With a 24 px slop, a release at (60, 90) after a down at (50, 50)
         // has dy 40, so it won't dismiss.
         if (Math.abs(event.getRawX() - this.downX) > configuration.getScaledTouchSlop() || Math.abs(event.getRawY() - this.downY) > configuration.getScaledTouchSlop()) {
            this.moved = true;
         }

         if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            this.outsideTouch = false;
            // The release point must also lie outside the image and bubble, so a tap that ends on
            // them does not dismiss.
            if (!this.moved && !this.isTouchOnBubble(event.getRawX(), event.getRawY())) {
               this.dismissListener.invoke();
            }
         }

         if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.outsideTouch = false;
         }

         // Gestures that start outside are consumed here and never reach the children, while
         // gestures that begin on the image or bubble go through normal dispatch.
         return true;
      } else {
         return super.dispatchTouchEvent(event);
      }
   }

   public final LinearLayout getBubble() {
      return this.bubble;
   }

   public final Button getDownloadButton() {
      return this.downloadButton;
   }

   public final TextView getExplanation() {
      return this.explanation;
   }
}
