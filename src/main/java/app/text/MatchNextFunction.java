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

    public MatchNextFunction(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
    }

    @Override
    public Object invoke(Object value) {
        MatchResultImpl matchResult = (MatchResultImpl) value;
        Intrinsics.checkNotNullParameter(matchResult, "p0");
        Matcher matcher = matchResult.matcher;
        // An empty match advances by one character so the search cannot stall.
        int end = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        String input = matchResult.input;
        // An empty match at the very end pushes end past the input and ends the walk: in "ab" an
        // empty match at 2 gives end 3, so null.
        if (end <= input.length()) {
            // A fresh matcher leaves the previous result's matcher where it was.
            Matcher nextMatcher = matcher.pattern().matcher(input);
            Intrinsics.checkNotNullExpressionValue(nextMatcher, "matcher(...)");
            if (nextMatcher.find(end)) {
                return new MatchResultImpl(nextMatcher, input);
            }
        }
        return null;
    }
}
