/*
 * Setting MATCH_PARENT params in init means the view fills its parent even when it is added
 * without params of its own.
 */
package app.webview

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView

/**
 * The WebView that [app.location.BaseWebFragment] creates itself when its subclass gives no layout;
 * it is the fragment's whole view, so it fills its parent.
 */
class FallbackWebView(context: Context) : WebView(context) {
	init {
		layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
	}
}
