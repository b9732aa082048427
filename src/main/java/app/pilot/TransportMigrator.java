/*
 * Applies one transport state change, chosen by kind, to a JSON state object after checking a
 * TransportResult. Kind 0 drops the pending marker from a verified migration once the result
 * requires a sensor challenge. Kind 1 confirms a migration acknowledgement and stores it as
 * transportV4. Any other kind completes a recovery registration by putting in a replacement sensor
 * id and control token. The state is changed in place and Unit is returned. Checked exceptions are
 * rethrown unchanged.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class TransportMigrator implements Function1
{
	public final int kind;
	public final TransportResult result;

	public TransportMigrator(TransportResult result, int kind)
	{
		this.kind = kind;
		this.result = result;
	}

	@Override
	public final Object invoke(Object object)
	{
		try
		{
			switch (kind)
			{
				case 0:
				{
					JSONObject state = (JSONObject) object;
					Intrinsics.checkNotNullParameter(state, "");
					TransportResult result = this.result;
					Intrinsics.checkNotNullParameter(result, "result");
					// Only a result that SensorProtocol says requires a sensor challenge can
					// finish this step. Any other result throws transport_migration_not_terminal.
					if (!SensorProtocol.requiresSensorChallenge(result))
					{
						throw new IllegalArgumentException("transport_migration_not_terminal");
					}
					JSONObject verifiedMigration = (JSONObject) SensorProtocol.verifyTransportMigration(state, result).getFirst();
					// Verification runs first, so pending is dropped only after
					// verifyTransportMigration succeeds.
					verifiedMigration.remove("pending");
					return Unit.INSTANCE;
				}
				case 1:
				{
					JSONObject state = (JSONObject) object;
					Intrinsics.checkNotNullParameter(state, "");
					TransportResult result = this.result;
					int status = result.logicalStatus;
					// Requires a 2xx logical status and no existing transportV4. After a
					// successful kind 1 has written transportV4, running it again is rejected
					// here.
					if (200 > status || status >= 300 || state.has("transportV4"))
					{
						throw new IllegalArgumentException("transport_migration_unconfirmed");
					}
					JSONObject verifiedMigration = (JSONObject) SensorProtocol.verifyTransportMigration(state, result).getFirst();
					JSONObject json = result.json;
					JSONObject migration = json.getJSONObject("transportMigration");
					JSONObject snapshot = verifiedMigration.getJSONObject("snapshot");
					// The acknowledgement has to match in every field. Both schema versions must
					// be 1 and the key epoch must be 1. sensorId and controlToken must equal
					// state's, installationId must equal the verified migration's, and binding
					// epoch and stream id must equal the snapshot's.
					if (!SensorProtocol.matchesSnapshot(state, verifiedMigration) || (json.getInt("schemaVersion") != 1
	                        || !Intrinsics.areEqual(json.getString("sensorId"), state.getString("sensorId"))
	                        || !Intrinsics.areEqual(json.getString("controlToken"), state.getString("controlToken"))
	                        || migration.getInt("schemaVersion") != 1
	                        || !Intrinsics.areEqual(migration.getString("installationId"), verifiedMigration.getString("installationId"))
	                        || migration.getInt("keyEpoch") != 1
	                        || migration.getInt("bindingEpoch") != snapshot.getInt("bindingEpoch")
	                        || !Intrinsics.areEqual(migration.getString("streamId"), snapshot.getString("streamId"))))
					{
						throw new IllegalArgumentException("transport_migration_ack");
					}
					// The toString round trip makes the stored transport a separate object from
					// verifiedMigration. pending and snapshot are then dropped from the copy, and
					// pinned and migrationStatusRequired are set to true.
					JSONObject transport = new JSONObject(verifiedMigration.toString())
						.put("pinned", true)
						.put("migrationStatusRequired", true);
					transport.remove("pending");
					transport.remove("snapshot");
					state.put("transportV4", transport);
					state.remove("transportMigration");
					return Unit.INSTANCE;
				}
				default:
				{
					JSONObject state = (JSONObject) object;
					Intrinsics.checkNotNullParameter(state, "");
					TransportResult result = this.result;
					// Recovery needs both the recoveryRegistration flag and a 2xx status. If
					// either is missing, it throws transport_recovery_unconfirmed.
					if (!result.recoveryRegistration)
					{
						throw new IllegalArgumentException("transport_recovery_unconfirmed");
					}
					int status = result.logicalStatus;
					if (200 <= status && status < 300)
					{
						JSONObject recovery = state.getJSONObject("transportV4").getJSONObject("recovery");
						JSONObject pending = recovery.getJSONObject("pending");
						String wirePath = pending.getString("wirePath");
						Intrinsics.checkNotNullExpressionValue(wirePath, "getString(...)");
						String encodedEnvelope = pending.getString("envelope");
						Intrinsics.checkNotNullExpressionValue(encodedEnvelope, "getString(...)");
						// The stored envelope is decoded and parsed in full again, so it passes
						// the same route, identity and length checks as a fresh request.
						byte[] envelope = TransportCodec.decodeBase64Url(encodedEnvelope);
						TransportRequestIdentity envelopeIdentity = TransportCodec.parseEnvelope(wirePath, envelope).identity;
						// The envelope must be a registration (op 1). Its request id must match
						// the result's, and its installation must match the recovery record. The
						// pending packet's registration token must also equal state's.
						if (envelopeIdentity.op != 1 || !Intrinsics.areEqual(envelopeIdentity.requestId.toString(), result.transportRequestId) || !Intrinsics.areEqual(envelopeIdentity.installation.toString(), recovery.getString("installationId"))
							|| !Intrinsics.areEqual(pending.getJSONObject("packet").getString("registrationToken"), state.getString("registrationToken")))
						{
							throw new IllegalArgumentException("transport_recovery_identity");
						}
						JSONObject replacementSensor = result.json;
						boolean sensorMatches = false;
						// optInt gives 0 when schemaVersion is missing, so a reply without it
						// fails the check.
						if (replacementSensor.optInt("schemaVersion") == 1)
						{
							// The control token must be "sd_" followed by exactly 43 URL-safe
							// characters, and sensorId must match SensorProtocol.UUID_PATTERN.
							Pattern tokenPattern = Pattern.compile("^sd_[A-Za-z0-9_-]{43}$");
							Intrinsics.checkNotNullExpressionValue(tokenPattern, "compile(...)");
							String controlToken = replacementSensor.getString("controlToken");
							Intrinsics.checkNotNullExpressionValue(controlToken, "getString(...)");
							if (tokenPattern.matcher(controlToken).matches())
							{
								Pattern sensorIdPattern = Pattern.compile(SensorProtocol.UUID_PATTERN.toString());
								Intrinsics.checkNotNullExpressionValue(sensorIdPattern, "compile(...)");
								String sensorId = replacementSensor.getString("sensorId");
								Intrinsics.checkNotNullExpressionValue(sensorId, "getString(...)");
								if (sensorIdPattern.matcher(sensorId).matches())
								{
									sensorMatches = true;
								}
							}
						}
						if (!sensorMatches)
						{
							throw new IllegalArgumentException("transport_recovery_identity");
						}
						// A copy of the recovery record marked pinned replaces transportV4.
						JSONObject transport = new JSONObject(recovery.toString()).put("pinned", true);
						// The old sensorId is saved as previousUnboundSensorId before it is
						// overwritten.
						state.put("previousUnboundSensorId", state.getString("sensorId"));
						state.put("sensorId", replacementSensor.getString("sensorId"))
							.put("controlToken", replacementSensor.getString("controlToken"))
							.put("transportV4", transport);
						return Unit.INSTANCE;
					}
					throw new IllegalArgumentException("transport_recovery_unconfirmed");
				}
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	// Rethrows checked exceptions through an interface method that declares none.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
