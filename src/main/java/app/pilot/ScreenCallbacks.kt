/*
 * Receives the screen action a DeviceScreen control asks for; the activity passes a lambda that
 * dispatches it.
 */
package app.pilot

fun interface ScreenCallbacks {
    fun invoke(screen: Screen)
}
