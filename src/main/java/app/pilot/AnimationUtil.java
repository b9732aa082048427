/*
 * Thin wrappers that set a clamp-edged blur render effect or clear it. RenderEffect needs API 31.
 */
package app.pilot;

import android.graphics.RenderEffect;
import android.graphics.Shader;

public abstract class AnimationUtil {
    public static RenderEffect createBlurEffect(float radiusX, float radiusY) {
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    public static void clearRenderEffect(WidthLimitedLayout rootLayout) {
        rootLayout.setRenderEffect(null);
    }
}
