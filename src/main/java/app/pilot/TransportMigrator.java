package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.util.regex.Pattern;

import org.json.JSONObject;

import app.text.Regex;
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
					JSONObject identity = (JSONObject) object;
					Intrinsics.checkNotNullParameter(identity, "");
					Regex uuidPattern = SensorProtocol.UUID_PATTERN;
					TransportResult result = this.result;
					Intrinsics.checkNotNullParameter(result, "result");
					if (!SensorProtocol.requiresSensorChallenge(result))
					{
						throw new IllegalArgumentException("transport_migration_not_terminal");
					}
					JSONObject verifiedIdentity = (JSONObject) SensorProtocol.verifyTransportMigration(identity, result).getFirst();
					verifiedIdentity.remove("pending");
					return Unit.INSTANCE;
				}
				case 1:
				{
					JSONObject identity = (JSONObject) object;
					Intrinsics.checkNotNullParameter(identity, "");
					Regex uuidPattern = SensorProtocol.UUID_PATTERN;
					TransportResult result = this.result;
					int status = result.logicalStatus;
					if (200 > status || status >= 300 || identity.has("transportV4"))
					{
						throw new IllegalArgumentException("transport_migration_unconfirmed");
					}
					JSONObject verifiedIdentity = (JSONObject) SensorProtocol.verifyTransportMigration(identity, result).getFirst();
					JSONObject json = result.json;
					JSONObject migration = json.getJSONObject("transportMigration");
					JSONObject snapshot = verifiedIdentity.getJSONObject("snapshot");
					if (!SensorProtocol.matchesSnapshot(identity, verifiedIdentity) || (json.getInt("schemaVersion") != 1
	                        || !Intrinsics.areEqual(json.getString("sensorId"), identity.getString("sensorId"))
	                        || !Intrinsics.areEqual(json.getString("controlToken"), identity.getString("controlToken"))
	                        || migration.getInt("schemaVersion") != 1
	                        || !Intrinsics.areEqual(migration.getString("installationId"), verifiedIdentity.getString("installationId"))
	                        || migration.getInt("keyEpoch") != 1
	                        || migration.getInt("bindingEpoch") != snapshot.getInt("bindingEpoch")
	                        || !Intrinsics.areEqual(migration.getString("streamId"), snapshot.getString("streamId"))))
					{
						throw new IllegalArgumentException("transport_migration_ack");
					}
					JSONObject transport = new JSONObject(verifiedIdentity.toString())
						.put("pinned", true)
						.put("migrationStatusRequired", true);
					transport.remove("pending");
					transport.remove("snapshot");
					identity.put("transportV4", transport);
					identity.remove("transportMigration");
					return Unit.INSTANCE;
				}
				default:
				{
					JSONObject identity = (JSONObject) object;
					Intrinsics.checkNotNullParameter(identity, "");
					TransportResult result = this.result;
					if (!result.recoveryRegistration)
					{
						throw new IllegalArgumentException("transport_recovery_unconfirmed");
					}
					int status = result.logicalStatus;
					if (200 <= status && status < 300)
					{
						JSONObject recovery = identity.getJSONObject("transportV4").getJSONObject("recovery");
						JSONObject pendingTransport = recovery.getJSONObject("pending");
						byte[] emptyBytes = TransportCodec.emptyBytes;
						String wirePath = pendingTransport.getString("wirePath");
						Intrinsics.checkNotNullExpressionValue(wirePath, "getString(...)");
						String encodedEnvelope = pendingTransport.getString("envelope");
						Intrinsics.checkNotNullExpressionValue(encodedEnvelope, "getString(...)");
						byte[] envelope = TransportCodec.decodeBase64Url(encodedEnvelope);
						TransportRequestIdentity envelopeIdentity = TransportCodec.parseEnvelope(wirePath, envelope).identity;
						if (envelopeIdentity.op != 1 || !Intrinsics.areEqual(envelopeIdentity.requestId.toString(), result.transportRequestId) || !Intrinsics.areEqual(envelopeIdentity.installation.toString(), recovery.getString("installationId"))
							|| !Intrinsics.areEqual(pendingTransport.getJSONObject("packet").getString("registrationToken"), identity.getString("registrationToken")))
						{
							throw new IllegalArgumentException("transport_recovery_identity");
						}
						JSONObject replacementSensor = result.json;
						boolean sensorMatches = false;
						if (replacementSensor.optInt("schemaVersion") == 1)
						{
							Pattern pattern = Pattern.compile("^sd_[A-Za-z0-9_-]{43}$");
							Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
							String controlToken = replacementSensor.getString("controlToken");
							Intrinsics.checkNotNullExpressionValue(controlToken, "getString(...)");
							if (pattern.matcher(controlToken).matches())
							{
								Pattern pattern2 = Pattern.compile(SensorProtocol.UUID_PATTERN.toString());
								Intrinsics.checkNotNullExpressionValue(pattern2, "compile(...)");
								String sensorId = replacementSensor.getString("sensorId");
								Intrinsics.checkNotNullExpressionValue(sensorId, "getString(...)");
								if (pattern2.matcher(sensorId).matches())
								{
									sensorMatches = true;
								}
							}
						}
						if (!sensorMatches)
						{
							throw new IllegalArgumentException("transport_recovery_identity");
						}
						JSONObject transport = new JSONObject(recovery.toString()).put("pinned", true);
						identity.put("previousUnboundSensorId", identity.getString("sensorId"));
						identity.put("sensorId", replacementSensor.getString("sensorId"))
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
