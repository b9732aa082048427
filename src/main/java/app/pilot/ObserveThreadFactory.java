/*
 * Creates daemon threads named sensor-integrity-observe, so these threads do not keep the process
 * alive on their own.
 */
package app.pilot;

import java.util.concurrent.ThreadFactory;

public final class ObserveThreadFactory implements ThreadFactory
{
	public final Thread newThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable, "sensor-integrity-observe");
		thread.setDaemon(true);
		return thread;
	}
}
