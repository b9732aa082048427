/*
 * The profile format version bytes for the API levels that SampleEventBuilder's asset constructor
 * selects between.
 */
package profile;

public final class ProfileFormats {
    public static final byte[] API_31 = {'0', '1', '5', 0};
    public static final byte[] API_26 = {'0', '0', '5', 0};
    public static final byte[] API_27 = {'0', '0', '9', 0};
    public static final byte[] API_28 = {'0', '1', '0', 0};

    private ProfileFormats() {
    }
}
