/*
 * The character sets the transport encodes its texts and magic strings with.
 */
package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    /** The reply frame's magic is ASCII. */
    public static final Charset charset = StandardCharsets.US_ASCII;

    private Encodings() {
    }
}
