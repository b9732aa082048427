/*
 * Wraps a Pattern compiled once in the constructor, so an invalid pattern fails there.
 */
package app.text;

import java.io.Serializable;
import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;

public final class Regex implements Serializable {
    public final Pattern pattern;

    public Regex(String str) {
        Pattern compile = Pattern.compile(str);
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        this.pattern = compile;
    }

    /**
     * matches needs the whole string to match, e.g. a+ matches "aa" but not "aab".
     */
    public final boolean matches(String str) {
        return this.pattern.matcher(str).matches();
    }

    @Override
    public final String toString() {
        String pattern = this.pattern.toString();
        Intrinsics.checkNotNullExpressionValue(pattern, "toString(...)");
        return pattern;
    }
}
