/*
 * App helpers that the screens, dialogs and transport share: a tinted touch ripple, the window
 * set-up for edge-to-edge drawing, a cleaner for diagnostic values, the QR encoder and the
 * current network.
 */
package app.pilot;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowInsetsController;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public abstract class Closeables {
    /** Side of the encoded QR matrix in pixels. */
    public static final int QR_SIZE = 640;

    /**
     * Puts a ripple in the given colour over the view as its foreground. The ripple is drawn at
     * about 20% alpha and is masked by a copy of the view's background, so it keeps the rounded
     * corners; a view without a background gets a rectangular mask.
     */
    public static void applyRipple(View view, int color) {
        Drawable background = view.getBackground();
        Drawable mask = background != null && background.getConstantState() != null
                ? background.getConstantState().newDrawable().mutate()
                : new ColorDrawable(Color.WHITE);
        int rippleColor = (color & 0x00FFFFFF) | 0x33000000;
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask));
    }

    /**
     * With edgeToEdge the window draws behind transparent system bars and the content applies the
     * insets itself; without it the window fits inside the bars. In both cases the bar icons are
     * dark on the light palette and light on the dark one.
     */
    public static void setupWindow(Window window, boolean edgeToEdge) {
        boolean darkTheme = (window.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (edgeToEdge) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(!edgeToEdge);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (darkTheme) {
                    AccessibilityUtil.clearLightStatusBars(controller);
                    AccessibilityUtil.clearLightNavigationBars(controller);
                } else {
                    AccessibilityUtil.setLightStatusBars(controller);
                    AccessibilityUtil.setLightNavigationBars(controller);
                }
            }
            return;
        }
        // Below API 30 the same is asked for with the system UI flags (LIGHT_NAVIGATION_BAR needs
        // API 26).
        int flags = edgeToEdge ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
        if (!darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** A full-screen dialog window: transparent, dimming what lies behind it, edge to edge. */
    public static void dimFullScreen(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.45f);
        setupWindow(window, true);
    }

    /**
     * Makes a free-text value safe for one key=value line of the diagnostic report: line breaks,
     * other control characters and '=' become '_', and the result is cut to 80 characters. Null
     * gives the empty string.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(value.length(), 80));
        for (int i = 0; i < value.length() && out.length() < 80; i++) {
            char c = value.charAt(i);
            out.append(Character.isISOControl(c) || c == '=' ? '_' : c);
        }
        return out.toString();
    }

    /** Encodes text as a QR_SIZE by QR_SIZE QR code with the given hints. */
    public static BitMatrix encodeQr(String text, Map<EncodeHintType, ?> hints) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
    }

    /**
     * The device's current default network with the route it runs over, or null when there is
     * none. Wi-Fi is WIFI, cellular is MOBILE, anything else UNKNOWN.
     */
    public static PinnedNetwork activeNetwork(OutboxDatabase state) {
        ConnectivityManager manager = state.context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        if (network == null) return null;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        NetworkRoute route = capabilities == null ? NetworkRoute.UNKNOWN
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkRoute.WIFI
            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkRoute.MOBILE
            : NetworkRoute.UNKNOWN;
        return new PinnedNetwork(network, route);
    }

    /** Whether the network is still the device's default one and validated for internet use. */
    public static boolean isNetworkBound(OutboxDatabase state, Network network) {
        ConnectivityManager manager = state.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return network.equals(manager.getActiveNetwork()) && capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
