/*
 * Plain mutable holder for two boolean flags, with no other behaviour.
 */
package app.pilot;

public final class FlagPair {
    public boolean enabled;
    public boolean externalReturn;

    public FlagPair(boolean first, boolean second) {
        this.enabled = first;
        this.externalReturn = second;
    }
}
