/*
 * Clickable text span that runs the given ActionHandler when tapped and draws the link in the
 * host ConsentView's accentColor with an underline. The widget is only checked for null; the
 * handler's kind decides what the tap does, such as opening a URL for kinds 0 and 4.
 */
package app.pilot;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LinkSpan extends ClickableSpan {
    public final Function0<Unit> action;
    public final ConsentView host;

    public LinkSpan(Function0<Unit> action, ConsentView host) {
        this.action = action;
        this.host = host;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        this.action.invoke();
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint textPaint) {
        Intrinsics.checkNotNullParameter(textPaint, "ds");
        textPaint.setColor(this.host.accentColor);
        textPaint.setUnderlineText(true);
    }
}
