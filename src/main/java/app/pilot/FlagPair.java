/*
 * Plain mutable holder for two boolean flags, with no other behaviour.
 */
package app.pilot;

public final class FlagPair {
    public boolean first;
    public boolean second;

    public FlagPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
