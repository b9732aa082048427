/*
 * Holds a single-thread scheduled executor whose worker comes from ObserveThreadFactory.
 */
package app.pilot;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ObserverExecutor
{
	public final ScheduledThreadPoolExecutor executor;

	public ObserverExecutor()
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ObserveThreadFactory());
		// Cancelled tasks are removed from the work queue at once instead of waiting there until
		// their delay runs out.
		executor.setRemoveOnCancelPolicy(true);
		this.executor = executor;
	}
}
