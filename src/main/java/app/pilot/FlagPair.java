/*
 * Plain mutable holder for two boolean flags, with no other behaviour.
 */
package app.pilot;

public final class FlagPair {
    public boolean enabled;
    public boolean expanded;

    public FlagPair(boolean first, boolean second) {
        this.enabled = first;
        this.expanded = second;
    }
}
