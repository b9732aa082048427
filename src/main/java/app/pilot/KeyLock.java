package app.pilot;

/** The lock that serializes access to the installation keys in the keystore. */
public final class KeyLock {
}
