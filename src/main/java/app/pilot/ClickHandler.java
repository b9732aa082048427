package app.pilot;

import android.view.View;

import app.functions.Task;

public final class ClickHandler implements View.OnClickListener
{
	public final int kind;
	public final Task action;

	public ClickHandler(Task action, int kind)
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
        		((ActionHandler) action).execute();
        		break;
        	default:
        		((ActionHandler) action).execute();
        		break;
		}
	}
}
