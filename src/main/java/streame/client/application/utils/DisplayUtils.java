/*
 * Converts dp to pixels using the system display metrics, which are read once when the class
 * loads.
 */
package streame.client.application.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtils {

    private static DisplayMetrics metrics;

    static {
        metrics = Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        // 160 dpi is the baseline, so at 480 dpi a value of 10 dp gives 30 px.
        return (dp * (metrics.densityDpi / 160f));
    }

    public static float getDensityDpi() {
        return (metrics.densityDpi);
    }

}
