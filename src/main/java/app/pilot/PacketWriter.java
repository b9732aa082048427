/*
 * Writes an envelope header to the DataOutputStream it is invoked with, in the layout
 * TransportCodec.parseEnvelope reads back. The layout is the SV4E magic, the identity fields, a
 * length-prefixed public key and challenge, and the capacity. Checked exceptions from the stream
 * are rethrown unchanged.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import java.io.DataOutputStream;

import kotlin.jvm.functions.Function1;

public final class PacketWriter implements Function1
{
	public final TransportRequestIdentity identity;
	public final byte[] publicKey;
	public final byte[] challenge;
	public final int capacity;

	public PacketWriter(TransportRequestIdentity request, byte[] publicKey, byte[] challenge, int capacity)
	{
		this.identity = request;
		this.publicKey = publicKey;
		this.challenge = challenge;
		this.capacity = capacity;
	}

	@Override
	public final Object invoke(Object object)
	{
		try
		{
			final DataOutputStream output = (DataOutputStream) object;
			Intrinsics.checkNotNullParameter(output, "$this$output");
			// writeBytes keeps only the low byte of each char, so the four ASCII magic characters
			// take exactly four bytes.
			output.writeBytes("SV4E");
			TransportRequestIdentity request = identity;
			output.writeInt(request.serverKeyId);
			output.writeByte(request.op);
			// Each UUID takes 16 bytes, so the header before the key length is 4+4+1+16+4+8+16 =
			// 53 bytes.
			TransportCodec.writeUuid(output, request.installation);
			output.writeInt(request.epoch);
			output.writeLong(request.counter);
			TransportCodec.writeUuid(output, request.requestId);
			byte[] publicKey = this.publicKey;
			// The key length gets a 16-bit prefix. parseEnvelope reads it as unsigned and rejects
			// values above 160.
			output.writeShort(publicKey.length);
			output.write(publicKey);
			byte[] challenge = this.challenge;
			// The challenge length gets a single byte, and writeByte keeps only its low 8 bits.
			// The reader accepts only 0 or 32.
			output.writeByte(challenge.length);
			output.write(challenge);
			// parseEnvelope reads this value as the exact body length and accepts 48 to 20000. The
			// body and then the signature follow it.
			output.writeInt(this.capacity);
			return Unit.INSTANCE;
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
		// The cast to T is erased, so the original exception object is thrown as it is. The
		// RuntimeException return type only lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}
}
