/*
 * One row of the details column: an icon name, its text and whether the item is in order.
 */
package app.pilot;

public final class Notice {
    public final String icon;
    public final String text;
    public final boolean ok;

    public Notice(String icon, String text, boolean ok) {
        this.icon = icon;
        this.text = text;
        this.ok = ok;
    }
}
