/*
 * Runnable that refreshes a TutorialOverlay's highlight. Every kind value calls updateHighlight,
 * so kind does not affect what runs. SequenceController posts one with kind 2 after storing new
 * insets.
 */
package app.pilot;

public final class ObserverTask implements Runnable
{
	public final int kind;
	public final TutorialOverlay observer;

	public ObserverTask(TutorialOverlay observer, int kind)
	{
		this.kind = kind;
    	this.observer = observer;
	}

	public final void run()
	{
		switch (kind)
		{
			case 0:
			{
				((TutorialOverlay) observer).updateHighlight();
        		break;
			}
			case 1:
			{
				((TutorialOverlay) observer).updateHighlight();
        		break;
			}
			default:
			{
				((TutorialOverlay) observer).updateHighlight();
        		break;
			}
		}
	}
}
