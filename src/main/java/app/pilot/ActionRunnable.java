/*
 * Runs one of three actions chosen by kind. Kind 0 invokes target as a Kotlin Function0, kind 1
 * invokes it as a ScheduledAction, and any other kind refreshes the highlight of a BubbleDialog's
 * content.
 */
package app.pilot;

import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable
{
	public final int kind;
	/**
	 * How target is cast depends on kind, so a target of a different type throws
	 * ClassCastException when run.
	 */
	public final Object target;

	public ActionRunnable(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	public final void run()
	{
		switch (kind)
		{
			case 0:
			{
				((Function0)target).invoke();
        		break;
			}
			case 1:
			{
				((ScheduledAction)target).invoke();
        		break;
			}
			default:
			{
				((BubbleDialog)target).content.updateHighlight();
        		break;
			}
		}
	}
}
