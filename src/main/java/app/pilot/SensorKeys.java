package app.pilot;

import java.util.Set;


public abstract class SensorKeys
{
	public static final Set counterKeys = Closeables.setOf(new String[]{"httpAttempts", "requestJsonBytes", "responseBodyBytes", "requestEnvelopeBytes", "responseEnvelopeBytes", "mobileUidNetworkBytes", "transportFailures", "localNoNetworkFailures", "lastUploadElapsed", "retryDelay", "qaOutboxCount"});
	public static final Set flagKeys = Closeables.setOf(new String[]{"running", "enabled", "bound", "mobileAccountingUncertain", "transportMigrationActive"});
}
