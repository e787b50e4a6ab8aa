package kr.pelvomex.k_messenger;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's WebView (robolectric.properties): Robolectric's, which takes the focus as a device's WebView does.
 * Robolectric's web engine is an empty stand-in that refuses it, so a screen whose only focusable view is a WebView
 * (the notice tab) was left without focus, and the first list that became focusable in a tab out of sight took it.
 */
@Implements(WebView.class)
public class FocusableWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(ViewGroupReflector.class, webView).requestFocus(direction, previouslyFocusedRect);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }
}
