/*
 * TextView used for every label of the sensor screen. cachedText holds the last text a caller
 * recorded for it; createLabel starts it empty.
 */
package app.pilot;

import android.content.Context;
import android.widget.TextView;

public final class WrappingTextView extends TextView {
    public String cachedText;

    public WrappingTextView(Context context) {
        super(context);
    }
}
