/*
 * Drives a TutorialOverlay. As Function0, kind 1 steps back and any other kind steps forward, and
 * at either end the overlay's callback is invoked with true. As Function1, it stores the safe-area
 * insets on the overlay and posts a highlight refresh.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import androidx.core.graphics.Insets;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SequenceController implements Function1, Function0
{
	public final int kind;
	public final TutorialOverlay owner;

	public SequenceController(TutorialOverlay owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public Object invoke()
	{
		switch (kind)
		{
			case 1:
			{
				TutorialOverlay overlay = (TutorialOverlay) owner;
                // Going back from the first step does not wrap around. It ends the tutorial
                // through the callback instead.
                if (overlay.stepIndex == 0)
                {
                	overlay.callback.invoke(true);
                }
                else
                {
                	// coerceIn keeps the index within 0..lastIndex. For example, with 5 steps,
                	// stepIndex 3 becomes 2 and showStep renders that step.
                	overlay.stepIndex = RangesKt.coerceIn(overlay.stepIndex - 1, 0, CollectionsKt.getLastIndex(overlay.steps));
                	overlay.showStep();
                }
                return Unit.INSTANCE;
			}
			default:
			{
				TutorialOverlay overlay = (TutorialOverlay) owner;
                // Going forward from the last step ends the tutorial. With 4 steps, stepIndex 3
                // calls callback(true) instead of moving to 4.
                if (overlay.stepIndex == CollectionsKt.getLastIndex(overlay.steps))
                {
                	overlay.callback.invoke(true);
                }
                else
                {
                	overlay.stepIndex = RangesKt.coerceIn(overlay.stepIndex + 1, 0, CollectionsKt.getLastIndex(overlay.steps));
                	overlay.showStep();
                }
                return Unit.INSTANCE;
			}
		}
	}

	@Override
	public Object invoke(Object object)
	{
		Insets insets = (Insets) object;
        Intrinsics.checkNotNullParameter(insets, "safe");
        TutorialOverlay overlay = (TutorialOverlay) owner;
        overlay.topInset = insets.top;
       	overlay.bottomInset = insets.bottom;
        overlay.leftInset = insets.left;
        overlay.rightInset = insets.right;
        // The refresh is posted rather than called directly, so it runs from the view's message
        // queue after all four inset fields are set.
        overlay.post(new ObserverTask((TutorialOverlay) overlay, 2));
        return Unit.INSTANCE;
	}
}
