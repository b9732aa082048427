/*
 * Value holder that pairs an active key id with a map of keys, with equality and hashing over both
 * fields.
 */
package app.pilot;

import java.util.LinkedHashMap;

public final class TransportPublicBundle {
    public final int activeKeyId;
    /**
     * LinkedHashMap equality ignores insertion order, and the map is kept by reference, so
     * changing it afterwards changes hashCode.
     */
    public final LinkedHashMap<Integer, TransportServerKey> keys;

    public TransportPublicBundle(int activeKeyId, LinkedHashMap<Integer, TransportServerKey> keys) {
        this.activeKeyId = activeKeyId;
        this.keys = keys;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TransportPublicBundle)) {
            return false;
        }
        TransportPublicBundle transportPublicBundle = (TransportPublicBundle) other;
        return this.activeKeyId == transportPublicBundle.activeKeyId && this.keys.equals(transportPublicBundle.keys);
    }

    @Override
    public int hashCode() {
        return (Integer.hashCode(this.activeKeyId) * 31) + this.keys.hashCode();
    }

    @Override
    public String toString() {
        return "TransportPublicBundle(activeKeyId=" + this.activeKeyId + ", keys=" + this.keys + ')';
    }
}
