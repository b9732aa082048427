/*
 * Encodes, decodes and checks the binary request envelope and its parts: unpadded base64url,
 * strict UTF-8, UUIDs as two longs, and EC signing keys. parseEnvelope reads a fixed header,
 * checks the identity against the route, and bounds the key, challenge, body and signature
 * lengths. It then derives a SHA-256 digest over the route line, the signed prefix and the body
 * hash. routeBytes and validateIdentity each list the same two routes, so a new route has to be
 * added to both. Failed checks throw IllegalArgumentException, or IllegalStateException for a
 * non-EC key, with a short transport_ code.
 */
package app.pilot;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import java.nio.charset.StandardCharsets;

public final class TransportCodec
{
	public static final byte[] emptyBytes;
	/** Opens what a reply's signature covers, ahead of the request digest and the reply header. */
	public static final byte[] MAGIC = "SV4 reply\n".getBytes(StandardCharsets.US_ASCII);

	static
	{
		byte[] bytes = "".getBytes(StandardCharsets.UTF_8);
		Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
		emptyBytes = bytes;
	}

	/**
	 * Produces URL-safe text without '=' padding. decodeBase64Url compares against this exact form
	 * in its round-trip check.
	 */
	public static String encodeBase64Url(byte[] bytes)
	{
		Intrinsics.checkNotNullParameter(bytes, "bytes");
		String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
		return encoded;
	}

	public static byte[] readBytes(DataInputStream inputStream, int capacity) throws IOException
	{
		// Negative lengths and lengths beyond the remaining input fail with transport_truncated
		// before any allocation. On a ByteArrayInputStream, available() is the exact count of
		// unread bytes.
		if (capacity < 0 || capacity > inputStream.available())
		{
			throw new IllegalArgumentException("transport_truncated");
		}
		else
		{
			byte[] bytes = new byte[capacity];
			inputStream.readFully(bytes);
			return bytes;
		}
	}

	/**
	 * Runs the writer on a fresh in-memory stream and returns everything it wrote. If the writer
	 * throws, the stream is closed, any close failure is attached as suppressed, and the original
	 * exception propagates.
	 */
	public static byte[] writeToBytes(Function1 function) throws IOException, IllegalAccessException, InvocationTargetException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try
		{
			function.invoke(dataOutputStream);
		}
		catch (Throwable throwable)
		{
			try
			{
				throw throwable;
			}
			finally
			{
				CloseableKt.closeFinally(dataOutputStream, throwable);
			}
		}
		// Closing flushes the DataOutputStream, so the bytes are complete before toByteArray
		// copies them.
		dataOutputStream.close();
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		Intrinsics.checkNotNullExpressionValue(byteArray, "let(...)");
		return byteArray;
	}

	public static byte[] routeBytes(String path)
	{
		// Only these two routes are accepted. The result is the request line, for example "POST
		// /api/v4/sensor-events\n", which starts the digest input in parseEnvelope.
		if (!path.equals("/api/v4/sensor-devices") && !path.equals("/api/v4/sensor-events"))
		{
			throw new IllegalArgumentException("transport_route");
		}
		else
		{
			byte[] bytes = ("POST " + path + "\n").getBytes(StandardCharsets.UTF_8);
			Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
			return bytes;
		}
	}

	public static TransportRequest parseEnvelope(String path, byte[] envelope) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException
	{
		// The whole envelope must be 1 to 20400 bytes. Anything else reaches the final throw with
		// transport_capacity.
		if (1 <= envelope.length && envelope.length < 20401)
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(envelope);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			TransportRequest request;
			try
			{
				byte[] magic = readBytes(dataInputStream, 4);
				Charset charset = StandardCharsets.US_ASCII;
				if (!new String(magic, charset).equals("SV4E"))
				{
					throw new IllegalArgumentException("transport_magic");
				}
				// Fixed-width reads past the end throw EOFException rather than
				// transport_truncated, so callers can see either kind of failure.
				int serverKeyId = dataInputStream.readInt();
				int op = dataInputStream.readUnsignedByte();
				long installationHigh = dataInputStream.readLong();
				long installationLow = dataInputStream.readLong();
				UUID installation = new UUID(installationHigh, installationLow);
				int epoch = dataInputStream.readInt();
				long counter = dataInputStream.readLong();
				long requestIdHigh = dataInputStream.readLong();
				long requestIdLow = dataInputStream.readLong();
				UUID requestId = new UUID(requestIdHigh, requestIdLow);
				TransportRequestIdentity identity = new TransportRequestIdentity(serverKeyId, op, installation, epoch, counter, requestId);
				// The identity is checked before any variable-length field is read, so an op that
				// is wrong for the route fails early.
				validateIdentity(identity, path);
				int spkiLength = dataInputStream.readUnsignedShort();
				if (spkiLength > 160)
				{
					throw new IllegalArgumentException("transport_spki");
				}
				byte[] signingSpki = readBytes(dataInputStream, spkiLength);
				int challengeLength = dataInputStream.readUnsignedByte();
				if (challengeLength != 0 && challengeLength != 32)
				{
					throw new IllegalArgumentException("transport_challenge");
				}
				byte[] challenge = readBytes(dataInputStream, challengeLength);
				// Op 1 must carry a nonempty key and a 32-byte challenge, and every other op must
				// carry neither. For example, op 3 with a 32-byte challenge fails with
				// transport_registration.
				if (op == 1 ? signingSpki.length == 0 || challenge.length != 32 : signingSpki.length != 0 || challenge.length != 0)
				{
					throw new IllegalArgumentException("transport_registration");
				}
				int capacity = dataInputStream.readInt();
				if (48 > capacity || capacity >= 20001)
				{
					throw new IllegalArgumentException("transport_capacity");
				}
				// Subtracting the unread remainder from the total gives every byte up to and
				// including the capacity field. With no key and no challenge this is 53 + 2 + 1 +
				// 4 = 60 bytes.
				int prefixLength = envelope.length - dataInputStream.available();
				byte[] signedPrefix = Arrays.copyOf(envelope, prefixLength);
				// The body is exactly capacity bytes, and readBytes fails if fewer remain.
				byte[] body = readBytes(dataInputStream, capacity);
				int sigLength = dataInputStream.readUnsignedShort();
				if (8 > sigLength || sigLength >= 81)
				{
					throw new IllegalArgumentException("transport_signature");
				}
				byte[] signature = readBytes(dataInputStream, sigLength);
				// The signature must end the envelope exactly, so any extra byte fails with
				// transport_trailing.
				if (dataInputStream.available() != 0 || signature.length == 0)
				{
					throw new IllegalArgumentException("transport_trailing");
				}
				// The request keeps its own copy, so later writes to the caller's array do not
				// reach it.
				byte[] envelopeCopy = Arrays.copyOf(envelope, envelope.length);
				Intrinsics.checkNotNullExpressionValue(envelopeCopy, "copyOf(...)");
				// The digest is SHA-256(route line + signed prefix + SHA-256(body)). The signature
				// length and signature bytes are not part of it.
				request = new TransportRequest(identity, path, envelopeCopy, sha256(ArraysKt.plus(ArraysKt.plus(routeBytes(path), signedPrefix), sha256(body))));
			}
			catch (Throwable throwable)
			{
				try
				{
					throw throwable;
				}
				finally
				{
					// Closes the stream with the failure attached and rethrows the original
					// exception unchanged.
					CloseableKt.closeFinally(dataInputStream, throwable);
				}
			}
			dataInputStream.close();
			return request;
		}
		throw new IllegalArgumentException("transport_capacity");
	}

	public static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException
	{
		// SHA-256 is a digest every Java platform must provide.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
		return digest;
	}

	public static ECPublicKey parseSigningKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// The key must be 64 to 160 bytes of X.509 encoding, the same upper bound as the
		// envelope's key field.
		if (64 > bytes.length || bytes.length >= 161)
		{
			throw new IllegalArgumentException("transport_signing_key");
		}
		else
		{
			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
			ECPublicKey ecKey;
			if (publicKey instanceof ECPublicKey)
			{
				ecKey = (ECPublicKey) publicKey;
			}
			else
			{
				ecKey = null;
			}
			// A key that is not EC throws IllegalStateException, while the other key checks throw
			// IllegalArgumentException.
			if (ecKey == null)
			{
				throw new IllegalStateException("transport_signing_key");
			}
			else if (!Intrinsics.areEqual(ecKey.getParams().getOrder().toString(16), "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551") || ecKey.getParams().getCurve().getField().getFieldSize() != 256)
			{
				// Reached when the curve's group order differs from the fixed hex constant or the
				// field size is not 256 bits.
				throw new IllegalArgumentException("transport_signing_key");
			}
			else if (!Arrays.equals(ecKey.getEncoded(), bytes))
			{
				// Re-encoding the parsed key must reproduce the input byte for byte, so a
				// non-canonical encoding of the same key is rejected.
				throw new IllegalArgumentException("transport_signing_key");
			}
			return ecKey;
		}
	}

	public static byte[] decodeBase64Url(String token)
	{
		// Tokens are limited to 40000 characters from the URL-safe alphabet. '=' padding and the
		// standard '+' and '/' characters fail the pattern.
		boolean withinLimit = token.length() <= 40000;
		boolean valid = false;
		if (withinLimit)
		{
			Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]*$");
			Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
			if (pattern.matcher(token).matches())
			{
				valid = true;
			}
		}
		if (!valid)
		{
			throw new IllegalArgumentException("transport_base64");
		}
		else
		{
			byte[] bytes = Base64.getUrlDecoder().decode(token);
      		Intrinsics.checkNotNull(bytes);
			// Only canonical text passes. A token that decodes but re-encodes differently, such as
			// one with nonzero unused bits in its last character, is rejected.
			if (!encodeBase64Url(bytes).equals(token))
			{
        		throw new IllegalArgumentException("transport_base64");
			}
			else
			{
        		return bytes;
			}
		}
	}

	public static String decodeUtf8(byte[] bytes) throws CharacterCodingException
	{
		// Malformed or unmappable bytes throw CharacterCodingException instead of being replaced
		// with substitute characters.
		CharsetDecoder charsetDecoder = StandardCharsets.UTF_8.newDecoder();
		CodingErrorAction reportAction = CodingErrorAction.REPORT;
		return charsetDecoder
            .onMalformedInput(reportAction)
            .onUnmappableCharacter(reportAction)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
	}

	public static void writeUuid(DataOutputStream dataOutputStream, UUID uuid) throws IOException
	{
		// Writes 16 bytes with the high long first, matching the two readLong calls per UUID in
		// parseEnvelope.
		dataOutputStream.writeLong(uuid.getMostSignificantBits());
		dataOutputStream.writeLong(uuid.getLeastSignificantBits());
	}

	public static void validateIdentity(TransportRequestIdentity identity, String path)
	{
		// The key id and the epoch must both be positive.
		if (identity.serverKeyId <= 0 || identity.epoch <= 0)
		{
			throw new IllegalArgumentException("transport_identity");
		}
		else
		{
      		long counter = identity.counter;
      		// The counter must be in the range 1 to 2^53 - 1.
      		if (1L <= counter && counter < 9007199254740992L)
			{
				boolean validOperation = false;
				// sensor-devices allows op 1, 2 or 4, and sensor-events allows only op 3. For
				// example, op 3 on sensor-devices fails with transport_identity.
				if (path.equals("/api/v4/sensor-devices") && SetsKt.setOf(new Integer[]{1, 2, 4}).contains(identity.op))
				{
					validOperation = true;
				}
				else if (path.equals("/api/v4/sensor-events") && identity.op == 3)
				{
					validOperation = true;
				}
				if (!validOperation)
				{
					throw new IllegalArgumentException("transport_identity");
				}
			}
			else
			{
				throw new IllegalArgumentException("transport_identity");
			}
		}
	}
}
