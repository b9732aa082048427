/*
 * Collects static helpers for the transport layer: index checks with readable exception texts,
 * conversion of timed events into Bundles, Poly1305 tag computation with its little-endian word
 * helpers, the padded AEAD input layout, classification of a local no-network failure, and strict
 * validation of a server key bundle. formatMessage relies on lenientToString, so a failing
 * toString never aborts building a message. The index checks build their texts through
 * formatMessage and badPositionMessage. poly1305Tag does all its byte-to-word conversion through
 * readLe32 and writeLe32.
 */
package app.pilot;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.SetsKt;
import app.events.TimedEvent;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class TransportUtils {
    public static long sequenceCounter;
    public static Method cachedMethod;

    /**
     * Fills each "%s" in the template, left to right, with lenientToString of the next argument,
     * and copies all other text as is. Placeholders left over once the arguments run out stay
     * literal, and arguments left over are appended as " [a, b]". Example: formatMessage("%s of
     * %s", 1, 2, 3) gives "1 of 2 [3]", and formatMessage("x %s") gives "x %s".
     */
    public static String formatMessage(String template, Object... args) {
        int argCount = args.length;
        int templateLength = template.length();
        // The capacity guesses 16 characters per argument; the builder grows if that is too small.
        StringBuilder builder = new StringBuilder(templateLength + (argCount * 16));
        int start = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            int found = template.indexOf("%s", start);
            if (found == -1) {
                break;
            }
            builder.append(template, start, found).append(lenientToString(args[argIndex]));
            // Skips the two placeholder characters so the next search resumes after them.
            start = found + 2;
            argIndex++;
        }
        builder.append(template, start, template.length());
        if (argIndex < args.length) {
            String separator = " [";
            while (argIndex < args.length) {
                builder.append(separator).append(lenientToString(args[argIndex]));
                separator = ", ";
                argIndex++;
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Builds one Bundle per event, in list order, holding its type under event_type and its
     * timestamp under event_timestamp. An empty list yields an empty result.
     */
    public static ArrayList<Bundle> toEventBundles(ArrayList<TimedEvent> events) {
        ArrayList<Bundle> bundles = new ArrayList<>();

        for (TimedEvent event : events) {
            Bundle bundle = new Bundle();
            bundle.putInt("event_type", event.type);
            bundle.putLong("event_timestamp", event.timestamp);
            bundles.add(bundle);
        }

        return bundles;
    }

    /**
     * Accepts 0 <= index < size and otherwise throws IndexOutOfBoundsException. A negative index
     * is reported first, even if size is also negative. A non-negative index with a negative size
     * throws IllegalArgumentException instead. Example: checkIndex(3, 3) fails with "index (3)
     * must be less than size (3)".
     */
    public static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            String badIndex;
            if (index < 0) {
                badIndex = formatMessage("%s (%s) must not be negative", "index", index);
            } else if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            } else {
                badIndex = formatMessage("%s (%s) must be less than size (%s)", "index", index, size);
            }
            throw new IndexOutOfBoundsException(badIndex);
        }
    }

    /**
     * Never fails on null or on a throwing toString. Null becomes "null". An exception from
     * toString is logged at WARNING and replaced by text of the form "<ClassName@hex threw
     * ExceptionClass>".
     */
    public static String lenientToString(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            return value.toString();
        }
        catch (Exception e) {
            // Uses the class name and the identity hash rather than the object's own hashCode, so
            // building this fallback calls no further overridable method of the failing object.
            String identity = value.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(value));
            Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(identity), e);
            return '<' + identity + " threw " + e.getClass().getName() + '>';
        }
    }

    /**
     * Accepts 0 <= start <= end <= size, where end may equal size, and otherwise throws
     * IndexOutOfBoundsException. The message blames start first, then end, and only then the
     * inverted order. Example: (2, 1, 5) reports "end index (1) must not be less than start index
     * (2)", while (6, 7, 5) blames the start index.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        String message;
        if (start < 0 || end < start || end > size) {
            if (start < 0 || start > size) {
                message = badPositionMessage(start, size, "start index");
            } else if (end < 0 || end > size) {
                message = badPositionMessage(end, size, "end index");
            } else {
                message = formatMessage("end index (%s) must not be less than start index (%s)", Integer.valueOf(end), Integer.valueOf(start));
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Computes a 16-byte Poly1305 tag. The first 16 key bytes give r, clamped by the masks below,
     * and the last 16 give s, which is added at the end. All arithmetic uses five 26-bit limbs in
     * longs, so every sum of products fits in 64 bits. An empty message skips the loop and yields
     * s itself as the tag.
     */
    public static byte[] poly1305Tag(byte[] key, byte[] message) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // Byte offsets 0, 3, 6, 9 and 12 with shifts 0, 2, 4, 6 and 8 place the limbs at bits 0,
        // 26, 52, 78 and 104 of the 128-bit value.
        long r0 = readLe32(key, 0) & 0x3ffffffL;
        long r1 = (readLe32(key, 3) >> 2) & 0x3ffff03L;
        long r2 = (readLe32(key, 6) >> 4) & 0x3ffc0ffL;
        long r3 = (readLe32(key, 9) >> 6) & 0x3f03fffL;
        long r4 = (readLe32(key, 12) >> 8) & 0xfffffL;
        // Because 2^130 equals 5 modulo the prime 2^130 - 5, partial products at or above bit 130
        // fold back multiplied by 5. Precomputing r times 5 does that folding inside the multiply.
        long s1 = r1 * 5;
        long s2 = r2 * 5;
        long s3 = r3 * 5;
        long s4 = r4 * 5;
        // One scratch block is reused for every chunk. Its byte 16 holds the appended 1 bit of a
        // full chunk.
        byte[] block = new byte[17];
        long h0 = 0;
        long h1 = 0;
        long h2 = 0;
        long h3 = 0;
        long h4 = 0;
        int offset = 0;
        while (offset < message.length) {
            int blockLen = Math.min(16, message.length - offset);
            System.arraycopy(message, offset, block, 0, blockLen);
            // Marks the end of the chunk with a 1 byte. For a 16-byte chunk it lands in block[16],
            // which is bit 128. For a shorter final chunk it sits just past the data, so a 5-byte
            // tail sets block[5].
            block[blockLen] = 1;
            if (blockLen != 16) {
                // Zeroing the rest keeps bytes from the previous chunk out of a shorter final
                // chunk. It also clears block[16], so no extra bit 128 is added.
                Arrays.fill(block, blockLen + 1, 17, (byte) 0);
            }
            h0 += readLe32(block, 0) & 0x3ffffffL;
            h1 += (readLe32(block, 3) >> 2) & 0x3ffffffL;
            h2 += (readLe32(block, 6) >> 4) & 0x3ffffffL;
            h3 += (readLe32(block, 9) >> 6) & 0x3ffffffL;
            // block[16] shifted by 24 adds bit 128 into the top limb, which starts at bit 104.
            h4 += ((readLe32(block, 12) >> 8) & 0x3ffffffL) | (block[16] << 24);
            // Multiplies h by r modulo 2^130 - 5, feeding each column's carry into the next
            // through the shift by 26.
            long t0 = (h0 * r0) + (h1 * s4) + (h2 * s3) + (h3 * s2) + (h4 * s1);
            long t1 = (h0 * r1) + (h1 * r0) + (h2 * s4) + (h3 * s3) + (h4 * s2) + (t0 >> 26);
            long t2 = (h0 * r2) + (h1 * r1) + (h2 * r0) + (h3 * s4) + (h4 * s3) + (t1 >> 26);
            long t3 = (h0 * r3) + (h1 * r2) + (h2 * r1) + (h3 * r0) + (h4 * s4) + (t2 >> 26);
            long t4 = (h0 * r4) + (h1 * r3) + (h2 * r2) + (h3 * r1) + (h4 * r0) + (t3 >> 26);
            h4 = t4 & 0x3ffffffL;
            // The overflow above limb 4 wraps to limb 0 multiplied by 5. h1 may exceed 26 bits
            // here; the next round or the final carry absorbs that.
            long carry = ((t4 >> 26) * 5) + (t0 & 0x3ffffffL);
            offset += 16;
            h2 = t2 & 0x3ffffffL;
            h3 = t3 & 0x3ffffffL;
            h0 = carry & 0x3ffffffL;
            h1 = (t1 & 0x3ffffffL) + (carry >> 26);
        }
        // Full carry, then h - p computed to pick the reduced value without branching.
        long carry2 = h2 + (h1 >> 26);
        long f2 = carry2 & 0x3ffffffL;
        long carry3 = h3 + (carry2 >> 26);
        long f3 = carry3 & 0x3ffffffL;
        long carry4 = h4 + (carry3 >> 26);
        long f4 = carry4 & 0x3ffffffL;
        // The top carry again wraps into limb 0 multiplied by 5, and its own carry goes into f1.
        long carry0 = ((carry4 >> 26) * 5) + h0;
        long f0 = carry0 & 0x3ffffffL;
        long f1 = (h1 & 0x3ffffffL) + (carry0 >> 26);
        // g is f + 5 - 2^130, which is f minus the prime; the 2^26 taken from the top limb is
        // 2^130 at limb 4's position. Example: f = 2^130 - 3 gives g = 2, which is non-negative,
        // so g is kept as the reduced value.
        long g0 = f0 + 5;
        long g1 = f1 + (g0 >> 26);
        long g2 = f2 + (g1 >> 26);
        long g3 = f3 + (g2 >> 26);
        long g4 = f4 + (g3 >> 26) - 67108864L;
        // All ones when g4 is negative, i.e. the value was already below p.
        long keepMask = g4 >> 63;
        long takeMask = ~keepMask;
        long out1 = (f1 & keepMask) | (g1 & 0x3ffffffL & takeMask);
        long out2 = (f2 & keepMask) | (g2 & 0x3ffffffL & takeMask);
        long out3 = (f3 & keepMask) | (g3 & 0x3ffffffL & takeMask);
        // Repacks the 26-bit limbs into four 32-bit words and adds s word by word. Bits of each
        // sum past 32 carry into the next word through the shift by 32.
        long word0 = readLe32(key, 16) + (((f0 & keepMask) | (g0 & 0x3ffffffL & takeMask) | (out1 << 26)) & 0xffffffffL);
        long word1 = readLe32(key, 20) + (((out1 >> 6) | (out2 << 20)) & 0xffffffffL) + (word0 >> 32);
        long word2 = readLe32(key, 24) + (((out2 >> 12) | (out3 << 14)) & 0xffffffffL) + (word1 >> 32);
        // Masking the last word drops the carry out of bit 128, so the tag is (h + s) mod 2^128.
        long word3 = (readLe32(key, 28) + (((out3 >> 18) | (((f4 & keepMask) | (g4 & takeMask)) << 8)) & 0xffffffffL) + (word2 >> 32)) & 0xffffffffL;
        byte[] output = new byte[16];
        writeLe32(output, word0 & 0xffffffffL, 0);
        writeLe32(output, word1 & 0xffffffffL, 4);
        writeLe32(output, word2 & 0xffffffffL, 8);
        writeLe32(output, word3, 12);
        return output;
    }

    /**
     * Builds the text for a position outside 0..size. A negative position is reported as negative.
     * Otherwise a negative size throws IllegalArgumentException, and otherwise the position
     * exceeds size. Example: (7, 5, "end index") gives "end index (7) must not be greater than
     * size (5)".
     */
    public static String badPositionMessage(int index, int size, String desc) {
        if (index < 0) {
            return formatMessage("%s (%s) must not be negative", desc, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return formatMessage("%s (%s) must not be greater than size (%s)", desc, index, size);
    }

    /**
     * Reads four bytes at index as an unsigned little-endian 32-bit value and needs index + 3
     * inside the array. Masking each byte with 255 stops sign extension. The final mask keeps the
     * result non-negative when the top bit is set, so bytes 01 00 00 80 read as 2147483649.
     */
    public static long readLe32(byte[] bytes, int index) {
        return ((long) ((bytes[index] & 255) | ((bytes[index + 1] & 255) << 8) | ((bytes[index + 2] & 255) << 16) | ((bytes[index + 3] & 255) << 24))) & 4294967295L;
    }

    // Layout: aad and ciphertext, each zero-padded to 16 bytes, then both lengths as little-endian longs.
    public static byte[] buildAeadInput(byte[] aad, ByteBuffer ciphertext) {
        // Rounds the aad length up to a multiple of 16: 5 becomes 16, while 16 and 0 stay as they
        // are.
        int paddedAad = ((aad.length % 16) == 0 ? aad.length : aad.length + 16 - (aad.length % 16));
        int textLength = ciphertext.remaining();
        int paddedTextRemainder = textLength % 16;
        // This is the offset where the lengths start, after both padded parts. Example: 5 bytes of
        // aad and 20 of ciphertext give 16 + 32 = 48, and a 64-byte result.
        int paddedText = paddedAad + (paddedTextRemainder == 0 ? textLength : textLength + 16 - paddedTextRemainder);
        // ByteBuffer.allocate zero-fills, so the gaps skipped by the position calls below become
        // the zero padding.
        ByteBuffer buffer = ByteBuffer.allocate(paddedText + 16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(aad);
        buffer.position(paddedAad);
        // Copies the ciphertext's remaining bytes and advances the caller's buffer to its limit,
        // so the caller sees it as consumed.
        buffer.put(ciphertext);
        buffer.position(paddedText);
        buffer.putLong((long) aad.length);
        buffer.putLong((long) textLength);
        return buffer.array();
    }

    /**
     * A present route always rules this error out. With error "local_no_network" the result is
     * true only for message "LocalNetworkUnavailable", and any other non-null error gives false.
     * With a null error every condition must hold together: no active network, an IOException
     * message, network id 0, at least one retry, path ingest or control_status, and code
     * connection or qr_retry.
     */
    public static boolean isLocalNoNetworkError(String error, String message, boolean hasRoute, boolean noActiveNetwork, long activeNetworkId, int retry, String path, String code) {
        boolean found = false;
        if (hasRoute) return found;
        if (Intrinsics.areEqual(error, "local_no_network")) {
            found = Intrinsics.areEqual(message, "LocalNetworkUnavailable");
        } else if (error == null && noActiveNetwork && Intrinsics.areEqual(message, "IOException") && activeNetworkId == 0 && retry > 0 && SetsKt.setOf(new String[]{"ingest", "control_status"}).contains(path) && SetsKt.setOf(new String[]{"connection", "qr_retry"}).contains(code)) {
            found = true;
        }
        return found;
    }

    /**
     * Validates a server key bundle strictly and returns it. Any broken rule throws
     * IllegalArgumentException with "transport_public_bundle", while wrong JSON types or missing
     * values surface as JSONException. The bundle needs exactly schemaVersion 4, activeKeyId and
     * keys, with 2 to 8 entries. Each entry has exactly keyId, hpkePublicKey and
     * responseSigningSpki, a positive unique keyId and a 32-byte decoded public key. No two
     * entries may share a key or an SPKI.
     */
    public static TransportPublicBundle parseTransportBundle(JSONObject json) throws NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        Iterator<String> bundleFields = json.keys();
        Intrinsics.checkNotNullExpressionValue(bundleFields, "keys(...)");
        // Comparing whole key sets rejects both missing and extra fields. schemaVersion is read
        // only when the set matches.
        if (!(SequencesKt.toSet(SequencesKt.asSequence(bundleFields)).equals(SetsKt.setOf(new String[]{"schemaVersion", "activeKeyId", "keys"})) && json.getInt("schemaVersion") == 4)) {
            throw new IllegalArgumentException("transport_public_bundle");
        }
        JSONArray keysJson = json.getJSONArray("keys");
        int length = keysJson.length();
        if (!(2 <= length && length < 9)) {
            throw new IllegalArgumentException("transport_public_bundle");
        }
        // LinkedHashMap keeps the entries in array order, keyed by keyId.
        LinkedHashMap<Integer, TransportServerKey> keys = new LinkedHashMap<>();
        int entryCount = keysJson.length();
        for (int i = 0; i < entryCount; i++) {
            JSONObject keyJson = keysJson.getJSONObject(i);
            Iterator<String> entryFields = keyJson.keys();
            Intrinsics.checkNotNullExpressionValue(entryFields, "keys(...)");
            if (!SequencesKt.toSet(SequencesKt.asSequence(entryFields)).equals(SetsKt.setOf(new String[]{"keyId", "hpkePublicKey", "responseSigningSpki"}))) {
                throw new IllegalArgumentException("transport_public_bundle");
            }
            int keyId = keyJson.getInt("keyId");
            if (keyId <= 0 || keys.containsKey(keyId)) {
                throw new IllegalArgumentException("transport_public_bundle");
            }
            byte[] hpkePublic = TransportCodec.decodeBase64Url(keyJson.getString("hpkePublicKey"));
            if (hpkePublic.length != 32) {
                throw new IllegalArgumentException("transport_public_bundle");
            }
            byte[] signingSpki = TransportCodec.decodeBase64Url(keyJson.getString("responseSigningSpki"));
            // The result is discarded; the call is made only for its check of the SPKI bytes.
            TransportCodec.parseSigningKey(signingSpki);
            Collection<TransportServerKey> existing = keys.values();
            // Compares by content against every earlier entry, so the same key reused under a new
            // keyId is rejected.
            if (existing != null && !existing.isEmpty()) {
                for (TransportServerKey key : existing) {
                    if (Arrays.equals(key.hpkePublic, hpkePublic) || Arrays.equals(key.signingSpki, signingSpki)) {
                        throw new IllegalArgumentException("transport_public_bundle");
                    }
                }
            }
            keys.put(keyId, new TransportServerKey(keyId, hpkePublic, signingSpki));
        }
        // activeKeyId is checked only after all entries are read, so it may name any entry.
        int activeKeyId = json.getInt("activeKeyId");
        if (!keys.containsKey(activeKeyId)) {
            throw new IllegalArgumentException("transport_public_bundle");
        }
        return new TransportPublicBundle(activeKeyId, keys);
    }

    /**
     * Writes the low 32 bits of value at index as four little-endian bytes, the inverse of
     * readLe32; higher bits are dropped. Example: 0x100000002 writes 02 00 00 00.
     */
    public static void writeLe32(byte[] out, long value, int index) {
        for (int i = 0; i < 4; ++i) {
            out[index + i] = (byte) (255L & value);
            value >>= 8;
        }
    }

    public abstract void onEnabledChanged(boolean enabled);

    public abstract void onPolicyChanged(boolean changed);
}
