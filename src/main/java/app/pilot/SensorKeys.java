/*
 * Holds two fixed, read-only sets of string keys: eleven grouped as counters and five as flags.
 * The sets iterate in the order listed.
 */
package app.pilot;

import java.util.Set;

import kotlin.collections.SetsKt;


public abstract class SensorKeys
{
	public static final Set counterKeys = SetsKt.setOf(new String[]{"httpAttempts", "requestJsonBytes", "responseBodyBytes", "requestEnvelopeBytes", "responseEnvelopeBytes", "mobileUidNetworkBytes", "transportFailures", "localNoNetworkFailures", "lastUploadElapsed", "retryDelay", "qaOutboxCount"});
	public static final Set flagKeys = SetsKt.setOf(new String[]{"running", "enabled", "bound", "mobileAccountingUncertain", "transportMigrationActive"});
}
