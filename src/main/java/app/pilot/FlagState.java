/*
 * Mutable pair of the tracked network's optional handle and its validated flag.
 */
package app.pilot;

public final class FlagState { public Long networkHandle; public boolean validated; }
