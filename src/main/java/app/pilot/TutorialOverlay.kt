/*
 * Lays a step-by-step pairing tutorial over the main screen: each step shows a mascot, a
 * speech-bubble card with a title and body, an optional example row, and Back/Next buttons, and it
 * points at the first visible host view matching the step's target ids. showStep rebuilds the
 * scrolling content for stepIndex. updateHighlight always runs through post after a step change,
 * an insets change or a size change. It copies the target into a bitmap, records the target's
 * rectangle in overlay coordinates, and moves the scroll view above or below it. Window insets are
 * kept in fields that updateHighlight reads, and the overlay never removes itself.
 */
package app.pilot

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Collections
import kotlin.math.roundToInt
import ua.callatix.sensor.pilot.R

/**
 * initialStep is clamped into the step range. callback receives true when Next is pressed on the
 * last step, and nothing in this class ever passes false.
 */
class TutorialOverlay(
    activity: Activity,
    private val host: DeviceScreen,
    initialStep: Int,
    @JvmField val callback: (Boolean) -> Unit
) : FrameLayout(activity) {

    /**
     * dp() uses density and parseColor() uses darkMode. Both must stay declared above the colour
     * and view fields, because Kotlin runs property initializers in declaration order and those
     * fields call dp() and parseColor() while being built.
     */
    private val density = resources.displayMetrics.density
    /**
     * A fontScale of 1.5 or more switches the Back/Next buttons to a vertical stack in showStep.
     */
    private val fontScale = resources.configuration.fontScale
    /**
     * This is true only when the night bits of uiMode equal NIGHT_YES, so NIGHT_UNDEFINED falls
     * back to the light colours.
     */
    private val darkMode =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    /**
     * Each colour takes its first string in dark mode and its second in light mode. They are
     * resolved once at construction, so this instance never picks up a later theme change.
     */
    @JvmField val surfaceColor = parseColor("#20382C", "#FFFFFF")

    private val textColor = parseColor(
        "#F0F3E8",
        "#20382C"
    )

    @JvmField val accentColor = parseColor(
        "#C1D99A",
        "#416B2A"
    )

    @JvmField val strokeColor = parseColor(
        "#43594C",
        "#D8E5D1"
    )

    private val contrastColor = parseColor(
        "#14251E",
        "#EFF5EC"
    )

    private val mutedColor = parseColor(
        "#BCC9BD",
        "#52654F"
    )

    /**
     * As the first full-size child, it draws beneath the scroll view. updateHighlight refreshes
     * highlightRect and highlightBitmap and then invalidates it.
     */
    private val spotlightView = BubbleOverlayView(this)
    /**
     * Filling the viewport lets short content still be centred vertically by contentLayout.
     * updateHighlight rewrites its top margin and height to keep the card clear of the target.
     */
    private val scrollView = ScrollView(activity).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
    }
    private val contentLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(12))
    }

    // The background step goes first while access is missing, when the permission card it
    // points at is on the screen.
    @JvmField val steps: List<SensorGuideStep> =
        if (!host.state.noAccess) {
            PairingSteps.steps
        } else {
            Collections.singletonList(PairingSteps.backgroundStep) + PairingSteps.steps
        }
    /**
     * The value is clamped, e.g. initialStep 12 with 9 steps gives 8, and -1 gives 0. Only the
     * Back and Next handlers change it afterwards.
     */
    @JvmField var stepIndex = initialStep.coerceIn(0, steps.lastIndex)
    /**
     * The inset fields start with dp defaults. The insets listener overwrites them, and
     * updateHighlight uses them to place the scroll view.
     */
    @JvmField var topInset = dp(28)
    @JvmField var bottomInset = dp(24)
    @JvmField var leftInset = 0
    /**
     * One TextView is reused across all steps. showStep detaches it from the previous card and
     * refills its text each time, and it also carries the accessibility announcement.
     */
    val explanation = createText("", 15f, false)
    /**
     * Holds the target bounds in this overlay's coordinate space, and is empty when the step has
     * no visible target.
     */
    @JvmField val highlightRect = RectF()
    @JvmField var highlightedView: View? = null
    /**
     * Reused between highlights while the target's size stays the same. It is recycled and
     * replaced when the size differs or no target is found.
     */
    @JvmField var highlightBitmap: Bitmap? = null
    @JvmField var rightInset = 0

    init {
        id = R.id.tutorial_overlay
        // Being clickable makes the overlay consume touches, so they do not reach the host screen
        // underneath.
        isClickable = true
        addView(spotlightView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        scrollView.addView(contentLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The top inset takes the larger of the status bar and the cutout, and the bottom takes
        // the larger of the navigation bar and the keyboard. The insets are returned unconsumed,
        // so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            val statusInsets =
                insets.getInsets(WindowInsetsCompat.Type.statusBars())

            topInset = maxOf(statusInsets.top, cutoutInsets.top)

            bottomInset = maxOf(
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            )

            leftInset = cutoutInsets.left
            rightInset = cutoutInsets.right
            // Posted so the highlight is recomputed after the new values apply and layout has run.
            post { updateHighlight() }
            insets
        }
        // Insets are only dispatched to a view that is in a window, so the request waits for
        // attachment when the overlay is still detached.
        if (isAttachedToWindow) {
            ViewCompat.requestApplyInsets(this)
        } else {
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    ViewCompat.requestApplyInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
        // Runs last in init so that every field above it, including the inset defaults, is ready.
        showStep()
    }

    fun showStep() {
        val step = steps[stepIndex]
        // Each step rebuilds the whole column from scratch, so no view from the previous step
        // survives except explanation.
        contentLayout.removeAllViews()
        // This start margin is used for the card and the button row.
        val startMargin = dp(22)

        val bubbleLayout = FrameLayout(context)

        val mascotView = ImageView(context).apply {
            id = R.id.tutorial_mascot_image
            setImageResource(step.mascot)
            tag = step.mascot
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        // The mascot is pinned top-start at 150 by 185 dp, and the card starts 118 dp down.
        // Because the card is added later, it draws over the mascot's lowest 67 dp.
        bubbleLayout.addView(
            mascotView,
            FrameLayout.LayoutParams(
                dp(150),
                dp(185),
                Gravity.TOP or Gravity.START
            )
        )

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(23), dp(16), dp(16))
            background = BubbleDrawable(this@TutorialOverlay)
        }

        // Step numbers shown to the user are one-based, so stepIndex 0 reads as step 1.
        card.addView(
            createText(
                "Крок ${stepIndex + 1}. ${step.title}",
                18f,
                true
            ).apply {
                id = R.id.tutorial_title_text
            },
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(10)
            }
        )

        (explanation.parent as? ViewGroup)?.removeView(explanation)

        explanation.id = R.id.tutorial_body_text
        explanation.text = step.body

        card.addView(
            explanation,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )

        // Only steps flagged example get a mock row with the connected-sensor icon inside an
        // accent-bordered frame.
        if (step.example) {
            val exampleCard = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = roundedBackground(contrastColor, 12)
            }

            exampleCard.addView(
                createText(
                    "Приклад у «Світлі»",
                    12f,
                    false
                ).apply {
                    setTextColor(mutedColor)
                }
            )

            val row = LinearLayout(exampleCard.context).apply {
                id = R.id.tutorial_example_row
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = roundedBackground(surfaceColor, 16)
            }

            row.addView(
                createText("Датчики", 15f, true),
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )

            val iconFrame = FrameLayout(exampleCard.context).apply {
                id = R.id.tutorial_example_icon_frame

                background = roundedBackground(
                    contrastColor,
                    12
                ).apply {
                    setStroke(
                        dp(2).coerceAtLeast(1),
                        accentColor
                    )
                }
            }

            iconFrame.addView(
                ImageView(exampleCard.context).apply {
                    id = R.id.tutorial_example_icon

                    setImageResource(
                        R.drawable.ic_sensor_connected
                    )

                    imageTintList =
                        ColorStateList.valueOf(accentColor)

                    contentDescription =
                        "Значок підключення датчика"
                },
                FrameLayout.LayoutParams(
                    dp(26),
                    dp(26),
                    Gravity.CENTER
                )
            )

            row.addView(
                iconFrame,
                LinearLayout.LayoutParams(
                    dp(48),
                    dp(48)
                ).apply {
                    leftMargin = dp(8)
                }
            )

            exampleCard.addView(
                row,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(8)
                }
            )

            exampleCard.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES

            card.addView(
                exampleCard,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(12)
                }
            )
        }

        bubbleLayout.addView(
            card,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(118)
                marginStart = startMargin
            }
        )

        contentLayout.addView(
            bubbleLayout,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )

        // At a fontScale of 1.5 or more, the buttons stack at full width with 8 dp between them.
        // Below that, they split one row equally through weight 1 and zero width, 8 dp apart.
        val controls = LinearLayout(context).apply {
            orientation =
                if (fontScale >= 1.5f) {
                    LinearLayout.VERTICAL
                } else {
                    LinearLayout.HORIZONTAL
                }
        }

        val backButton = createButton(
            "Назад",
            R.id.tutorial_button_back,
            false
        ) {
            // Back does nothing on the first step.
            if (stepIndex > 0) {
                stepIndex--
                showStep()
            }
        }

        val nextButton = createButton(
            "Далі",
            R.id.tutorial_button_next,
            true
        ) {
            // On the last step, Next hands control to the callback instead of advancing, so
            // stepIndex stays at lastIndex.
            if (stepIndex>= steps.lastIndex) {
                callback(true)
            } else {
                stepIndex++
                showStep()
            }
        }

        val stackedControls = fontScale >= 1.5f

        controls.addView(
            backButton,
            if (stackedControls) {
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
            } else {
                LinearLayout.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
        )

        controls.addView(
            nextButton,
            if (stackedControls) {
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(8)
                }
            } else {
                LinearLayout.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    leftMargin = dp(8)
                }
            }
        )

        contentLayout.addView(
            controls,
            LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
                marginStart = startMargin
            }
        )

        // Each new step starts scrolled to the top of its content.
        scrollView.scrollTo(0, 0)

        // Picks the first target id that resolves to a shown view in the host, in the order the
        // step lists them. Ids that are not found are skipped.
        val targetView = step.targets
            .asSequence()
            .mapNotNull { targetId ->
                host.content
                    .findViewById<View>(targetId)
                    ?.takeIf(View::isShown)
            }
            .firstOrNull()

        // Asks the ancestors to scroll the target fully on screen immediately, before the posted
        // updateHighlight measures where it ended up.
        targetView?.requestRectangleOnScreen(
            Rect(
                0,
                0,
                targetView.width,
                targetView.height
            ),
            true
        )

        post { updateHighlight() }

        // Speaks the same one-based step label together with the title and body each time a step
        // is shown.
        explanation.announceForAccessibility(
            "Крок ${stepIndex + 1}. ${step.title}. ${step.body}"
        )
    }

    /**
     * Builds a flat rounded button. A filled button uses an accent background with contrast text,
     * and an outlined one uses a surface background with accent text. action runs on click.
     */
    private fun createButton(
        text: String,
        resourceId: Int,
        filled: Boolean,
        action: () -> Unit
    ): Button {
        return Button(context).apply {
            id = resourceId
            this.text = text
            isAllCaps = false
            includeFontPadding = false
            textSize = 15f
            // Both width minimums, TextView's minWidth and View's minimumWidth, are zeroed so the
            // button can shrink to its weight share. Both height minimums are set to 48 dp to give
            // a full touch target.
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(12), dp(11), dp(12), dp(11))
            background = roundedBackground(
                if (filled) accentColor else surfaceColor,
                16
            )
            setTextColor(
                if (filled) {
                    contrastColor
                } else {
                    accentColor
                }
            )
            // Removing the state animator and the elevation drops the default raised shadow and
            // the press lift.
            stateListAnimator = null
            elevation = 0f
            setOnClickListener { action() }

            Closeables.applyRipple(
                this,
                if (filled) {
                    contrastColor
                } else {
                    accentColor
                }
            )
        }
    }

    private fun parseColor(
        darkColor: String,
        lightColor: String
    ): Int {
        return Color.parseColor(
            if (darkMode) {
                darkColor
            } else {
                lightColor
            }
        )
    }

    fun updateHighlight() {
        // Returns early until the overlay has been laid out. The posted calls from onSizeChanged
        // and the insets listener retry once the size is known.
        if (width == 0 || height == 0) {
            return
        }

        // Uses the same lookup as showStep but also requires a positive width and height, since
        // Bitmap.createBitmap rejects zero dimensions.
        val targetView = steps[stepIndex].targets
            .asSequence()
            .mapNotNull { targetId ->
                host.content
                    .findViewById<View>(targetId)
                    ?.takeIf {
                        it.isShown &&
                            it.width > 0 &&
                            it.height > 0
                    }
            }
            .firstOrNull()

        highlightedView = targetView

        val targetLocation = IntArray(2)
        val overlayLocation = IntArray(2)

        // The overlay's screen position is subtracted from the target's so highlightRect is
        // relative to this overlay, e.g. a target at (40, 500) with the overlay at (0, 80) gives
        // left 40 and top 420.
        spotlightView.getLocationOnScreen(overlayLocation)

        if (targetView != null) {
            targetView.getLocationOnScreen(targetLocation)

            highlightRect.set(
                (targetLocation[0] - overlayLocation[0]).toFloat(),
                (targetLocation[1] - overlayLocation[1]).toFloat(),
                (
                    targetLocation[0] -
                        overlayLocation[0] +
                        targetView.width
                    ).toFloat(),
                (
                    targetLocation[1] -
                        overlayLocation[1] +
                        targetView.height
                    ).toFloat()
            )

            val bitmap = highlightBitmap

            if (
                bitmap == null ||
                bitmap.width != targetView.width ||
                bitmap.height != targetView.height
            ) {
                highlightBitmap?.recycle()

                highlightBitmap = Bitmap.createBitmap(
                    targetView.width,
                    targetView.height,
                    Bitmap.Config.ARGB_8888
                )
            }

            // A reused bitmap still holds the last frame, so it is cleared before the target draws
            // into it.
            highlightBitmap?.eraseColor(Color.TRANSPARENT)

            // Copies the target's current look at its own size, with its origin at the bitmap's
            // top-left corner.
            targetView.draw(
                Canvas(highlightBitmap!!)
            )
        } else {
            // With no visible target, the rectangle is emptied and the bitmap is released.
            highlightRect.setEmpty()
            highlightBitmap?.recycle()
            highlightBitmap = null
        }

        // This is the space above the target for the content, minus the top inset and a 10 dp gap,
        // and it is never negative.
        val bubbleTop =
            if (targetView == null) {
                0
            } else {
                (
                    highlightRect.top -
                        topInset -
                        dp(10)
                    ).toInt().coerceAtLeast(0)
            }

        val bubbleBottom =
            if (targetView == null) {
                topInset
            } else {
                highlightRect.bottom.toInt() + dp(10)
            }

        // Worked case at density 2 (dp(10)=20, dp(120)=240), height 2000, insets 80 top and 100
        // bottom. A target from 400 to 600 gives bubbleTop 300, bubbleBottom 620 and
        // availableHeight 1280, so the content goes below at top 620 with height 1280. A target
        // from 1500 to 1700 gives bubbleTop 1400 and availableHeight 180, so the content moves
        // above at top 80 with height 1400.
        val availableHeight =
            (height - bottomInset - bubbleBottom).coerceAtLeast(0)

        // Kept at least 120 dp, so the coerceIn range used for the scroll height below is never
        // empty.
        val safeAreaHeight =
            (height - topInset - bottomInset)
                .coerceAtLeast(dp(120))

        // With no target, or with more room above than below, the content starts at the top inset.
        // Otherwise it starts just under the target, but no lower than what leaves 120 dp above
        // the bottom inset, and never above the top inset when the area between them is shorter.
        val scrollViewTop =
            if (
                targetView == null ||
                bubbleTop > availableHeight
            ) {
                topInset
            } else {
                bubbleBottom.coerceIn(
                    topInset,
                    maxOf(topInset, height - bottomInset - dp(120))
                )
            }

        // The height takes the larger free side, clamped between 120 dp and the whole safe area.
        val scrollViewHeight =
            if (targetView == null) {
                safeAreaHeight
            } else {
                maxOf(
                    bubbleTop,
                    availableHeight
                ).coerceIn(dp(120), safeAreaHeight)
            }

        val scrollParams =
            scrollView.layoutParams as LayoutParams

        // Layout params are reassigned only when a value has changed, since assigning them
        // requests a new layout each time.
        if (
            scrollParams.height != scrollViewHeight ||
            scrollParams.topMargin != scrollViewTop ||
            scrollParams.leftMargin != leftInset ||
            scrollParams.rightMargin != rightInset
        ) {
            scrollParams.height = scrollViewHeight
            scrollParams.topMargin = scrollViewTop
            scrollParams.leftMargin = leftInset
            scrollParams.rightMargin = rightInset

            scrollView.layoutParams = scrollParams
        }

        // The redraw runs on every update, even when the placement is unchanged, so the fresh
        // bitmap copy is shown.
        spotlightView.invalidate()
    }

    /**
     * Builds a rounded rectangle with the shared strokeColor border, with its radius given in dp.
     */
    private fun roundedBackground(
        color: Int,
        radiusDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            // coerceAtLeast keeps the border visible on very low densities, e.g. at density 0.4,
            // dp(1) rounds to 0 and is raised to 1.
            setStroke(dp(1).coerceAtLeast(1), strokeColor)
        }
    }

    private fun createText(
        text: String,
        sizeSp: Float,
        bold: Boolean
    ): TextView {
        return TextView(context).apply {
            this.text = text
            includeFontPadding = false
            setTextColor(textColor)
            textSize = sizeSp
            // textSize reads back in pixels after being set in sp, so the extra spacing is 12% of
            // the pixel size, e.g. 15 sp at a 3x scale gives 45 px and 5.4 px extra.
            setLineSpacing(textSize * 0.12f, 1f)

            // Medium weight stands in for bold, and the style flag stays NORMAL.
            typeface = Typeface.create(
                if (bold) {
                    "sans-serif-medium"
                } else {
                    "sans-serif"
                },
                Typeface.NORMAL
            )
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 18 at density 2.625 gives 47.25, which becomes 47.
     */
    fun dp(value: Int): Int {
        return (value * density).roundToInt()
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Posted because child layout and the host views may not have settled yet when the size
        // changes.
        post { updateHighlight() }
    }
}
