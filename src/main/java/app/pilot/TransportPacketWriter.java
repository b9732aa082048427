/*
 * Writes the inner transport packet to a DataOutputStream when invoked; prepareRequest hands it to
 * TransportCodec.writeToBytes to get the packet bytes.
 */
package app.pilot;

import java.io.DataOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TransportPacketWriter implements Function1 {
    public final boolean compact;
    public final byte[] plaintext;
    public final byte[] credential;
    public final byte[] recipientKey;
    public final boolean longCadence;

    public TransportPacketWriter(boolean compact, byte[] plaintext, byte[] credential,
                                 byte[] recipientKey, boolean longCadence) {
        this.compact = compact;
        this.plaintext = plaintext;
        this.credential = credential;
        this.recipientKey = recipientKey;
        this.longCadence = longCadence;
    }

    @Override
    public final Object invoke(Object param) {
        try {
            DataOutputStream dataOutputStream = (DataOutputStream) param;
            // Layout: 1-byte compact flag, 4-byte body length and body, 2-byte credential length
            // and credential, 32-byte recipient key with no length prefix, 1-byte cadence flag,
            // 2-byte cadence. For example, a 100-byte body with no credential gives
            // 1+4+100+2+0+32+1+2 = 142 bytes.
            dataOutputStream.writeByte(this.compact ? 1 : 0);
            dataOutputStream.writeInt(this.plaintext.length);
            dataOutputStream.write(this.plaintext);
            dataOutputStream.writeShort(this.credential.length);
            dataOutputStream.write(this.credential);
            dataOutputStream.write(this.recipientKey);
            dataOutputStream.writeByte(this.longCadence ? 1 : 0);
            // Reporting cadence in seconds.
            dataOutputStream.writeShort(this.longCadence ? 900 : 300);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // IOException from the stream is rethrown unchecked, since invoke cannot declare it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
