/*
 * One integrity attestation in flight: the observation it is for, and the handle that cancels its
 * timeout once it ends.
 */
package app.request;

import app.pilot.SignedToken;
import kotlin.jvm.functions.Function0;

public final class RequestHolder {
    public final SignedToken observation;
    public volatile Function0<?> cancelHandle;

    public RequestHolder(SignedToken observation) {
        this.observation = observation;
    }
}
