/*
 * Click listener that runs its stored action on every click. All three kind branches invoke the
 * same action, so kind does not change what a click does.
 */
package app.pilot;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClickHandler implements View.OnClickListener
{
	public final int kind;
	public final Function0<Unit> action;

	public ClickHandler(Function0<Unit> action, int kind)
	{
		this.kind = kind;
		this.action = action;
	}

	public final void onClick(android.view.View view)
	{
		switch (kind)
		{
			case 0:
        		action.invoke();
        		break;
        	case 1:
        		action.invoke();
        		break;
        	default:
        		action.invoke();
        		break;
		}
	}
}
