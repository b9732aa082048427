/*
 * Access items the permission chain asks for, in the order they are tried. Their names are also
 * the keys under which an asked item is remembered.
 */
package app.pilot

enum class Permission {
    NOTIFICATION,
    BATTERY,
    BACKGROUND,
    DATA
}
