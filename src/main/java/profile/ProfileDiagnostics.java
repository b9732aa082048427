/*
 * Receives what the asset side of SampleEventBuilder reports: a compressed asset that cannot be
 * opened, and the result codes that dispatchResult delivers.
 */
package profile;

import java.io.Serializable;

public interface ProfileDiagnostics {
    void onCompressed();

    void onResult(int code, Serializable data);
}
