/*
 * Lists the app's screens, from monitoring and permissions to privacy and deletion.
 */
package app.pilot;

public enum Screen {
    MONITOR,
    RETRY,
    PERMISSIONS,
    SAVER,
    PHONE,
    DETAILS,
    QR,
    QR_REFRESH,
    QR_COLLAPSE,
    QR_DIAGNOSTIC,
    GUIDE,
    SETUP,
    PRIVACY,
    DELETION
}
