/*
 * Mutable pair of an optional timestamp and a verified flag.
 */
package app.pilot;

public final class FlagState { public Long timestamp; public boolean verified; }
