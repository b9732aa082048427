/*
 * Steps that can wait on consent; ActionHandler branches on their ordinals, so their order
 * matters.
 */
package app.pilot;

public enum StartupStep {
    QR,
    MONITOR,
    PERMISSIONS
}
