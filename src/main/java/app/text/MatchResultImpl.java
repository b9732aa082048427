/*
 * Holds a Matcher together with the text it scanned, so later searches can restart on that same
 * text.
 */
package app.text;

import java.util.regex.Matcher;

public final class MatchResultImpl {
    public MatchResultImpl(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final Matcher matcher;
    public final String input;
}
