/*
 * Static helpers that each wrap one platform constructor, field write or setter call, so callers
 * reach these APIs through a single method; they hold no state and need no call order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * Builds a class loader that prefers classes from the given path over those of the given
     * parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader loader) {
        return new DelegateLastClassLoader(str, loader);
    }

    public static void m_2() {}

    /**
     * Writes straight into the caller's options object, so the decode that later uses these
     * options targets this color space.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Hands the rectangles to the time bar's view, which asks the system not to treat touches
     * inside them as system gestures.
     */
    public static void m(DefaultTimeBar bar, List list) {
        bar.setSystemGestureExclusionRects(list);
    }
}
