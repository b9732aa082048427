/*
 * Wraps a Pattern compiled once in the constructor, so an invalid pattern fails there.
 */
package app.text;

import java.io.Serializable;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;

public final class Regex implements Serializable {
    public final Pattern pattern;

    public Regex(String regex) {
        Pattern compiled = Pattern.compile(regex);
        Intrinsics.checkNotNullExpressionValue(compiled, "compile(...)");
        this.pattern = compiled;
    }

    /**
     * matches needs the whole string to match, e.g. a+ matches "aa" but not "aab".
     */
    public final boolean matches(String input) {
        return this.pattern.matcher(input).matches();
    }

    @Override
    public final String toString() {
        String pattern = this.pattern.toString();
        Intrinsics.checkNotNullExpressionValue(pattern, "toString(...)");
        return pattern;
    }
}
