package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import app.collections.ArrayUtils;
import app.functions.Function;
import app.functions.Task;
import app.util.Closeables;
import compat.InsetsCompat;

public final class SequenceController implements Function, Task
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
                if (overlay.stepIndex == 0)
                {
                	overlay.callback.invoke();
                }
                else
                {
                	overlay.stepIndex = Closeables.clamp(overlay.stepIndex - 1, 0, ArrayUtils.lastIndex(overlay.steps));
                	overlay.showStep();
                }
                return Unit.INSTANCE;
			}
			default:
			{
				TutorialOverlay overlay = (TutorialOverlay) owner;
                if (overlay.stepIndex == ArrayUtils.lastIndex(overlay.steps))
                {
                	overlay.callback.invoke();
                }
                else
                {
                	overlay.stepIndex = Closeables.clamp(overlay.stepIndex + 1, 0, ArrayUtils.lastIndex(overlay.steps));
                	overlay.showStep();
                }
                return Unit.INSTANCE;
			}
		}
	}

	@Override
	public Object invoke(Object object)
	{
		InsetsCompat insets = (InsetsCompat) object;
        Intrinsics.checkNotNullParameter(insets, "safe");
        TutorialOverlay overlay = (TutorialOverlay) owner;
        overlay.topInset = insets.top;
       	overlay.bottomInset = insets.bottom;
        overlay.leftInset = insets.left;
        overlay.rightInset = insets.right;
        overlay.post(new ObserverTask((TutorialOverlay) overlay, 2));
        return Unit.INSTANCE;
	}
}
