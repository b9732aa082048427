/*
 * Steps from one regex match to the next: given a MatchResultImpl, it searches the same input
 * again with a fresh matcher from where the last match ended, returning null once no further match
 * exists.
 */
package app.text;

import java.util.regex.Matcher;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class MatchNextFunction extends FunctionReferenceImpl implements Function1 {
    public static final MatchNextFunction INSTANCE = new MatchNextFunction(1, CallableReference.NO_RECEIVER, MatchResultImpl.class, "next", "next()Lkotlin/text/MatchResult;");

    public MatchNextFunction(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2, 0);
    }

    @Override
    public Object invoke(Object value) {
        MatchResultImpl matchResult = (MatchResultImpl) value;
        Intrinsics.checkNotNullParameter(matchResult, "p0");
        Matcher matcher = matchResult.matcher;
        // An empty match advances by one character so the search cannot stall.
        int end = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        String str = matchResult.input;
        // An empty match at the very end pushes end past the input and ends the walk: in "ab" an
        // empty match at 2 gives end 3, so null.
        if (end <= str.length()) {
            // A fresh matcher leaves the previous result's matcher where it was.
            Matcher matcher2 = matcher.pattern().matcher(str);
            Intrinsics.checkNotNullExpressionValue(matcher2, "matcher(...)");
            if (matcher2.find(end)) {
                return new MatchResultImpl(matcher2, str);
            }
        }
        return null;
    }
}
