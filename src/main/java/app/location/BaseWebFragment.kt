/*
 * Hosts a WebView that comes either from a subclass layout or a FallbackWebView. It configures the
 * WebView and passes geolocation requests from the page to Android permissions. getActiveWebView
 * hands out the view only between a successful onCreateView and onDestroyView, so every lifecycle
 * step skips work when the view is missing. A location request arrives either as a WebChromeClient
 * prompt, whose callback is kept until the permission result, or through the JavaScript bridge;
 * the result either answers that callback or starts the location helper.
 */
package app.location

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.webview.FallbackWebView
import cz.sysazo.chmu.basic.R
import mu.KLoggable
import mu.KLogger
import permissions.dispatcher.PermissionUtils

abstract class BaseWebFragment : BaseFragment() {
    @Suppress("LeakingThis")
	private val locationHelper by lazy { LocationProvider(requireContext(), WebLocationListener(this@BaseWebFragment)) }
	protected var webView: WebView? = null
		private set
	/**
	 * True only after a WebView was obtained; it stays false when the WebView provider failed and
	 * the error layout is shown.
	 */
	private var webViewReady = false
	private var geoOrigin: String? = null
	/**
	 * Holds the prompt from onGeolocationPermissionsShowPrompt until the permission result answers
	 * it; null means the request came from the JavaScript bridge.
	 */
	private var geoCallback: GeolocationPermissions.Callback? = null

	/**
	 * Returns the layout resource ID containing the WebView; override together with [getWebViewResId].
	 * If both return null, a FallbackWebView is created instead.
	 * @return The layout resource ID.
	 **/
	open fun getLayoutResId(): Int? = null

	/**
	 * Returns the resource ID of the WebView in the layout.
	 * Return null value, if fallback WebView should be used.
	 * @return The resource ID of the view.
	 */
	open fun getWebViewResId(): Int? = null

	/**
	 * Returns active webView or null when is not ready, do not use webView directly
	 */
	fun getActiveWebView(): WebView? = if (webViewReady) webView else null

	/**
	 * Allow geolocation in webview
	 */
	fun allowGeolocation() {
		// Answers a pending prompt with allow and retain set to true. Without a prompt, the
		// request came from the bridge and is passed to the location helper.
		if (geoCallback != null) { geoCallback?.invoke(geoOrigin, true, true); geoCallback = null }
		else locationHelper.requestLocationNeeded()
	}

	@SuppressLint("NeedOnRequestPermissionsResult")
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		when (requestCode) {
			// geolocation permission request
			3 -> {
				// A denied permission refuses a pending prompt, or else calls the page's
				// window.geolocationErrorCallback so the script can react.
				if (PermissionUtils.verifyPermissions(*grantResults)) allowGeolocation()
				else if (geoCallback != null) { geoCallback?.invoke(geoOrigin, false, false); geoCallback = null }
				else getActiveWebView()?.evaluateJavascript("window.geolocationErrorCallback()", null)
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// destroy previous webView
		webView?.destroy()
		// The view can be recreated while the fragment lives on, and onDestroyView keeps the old
		// WebView, so it is destroyed here.
		webView = null

		// Both IDs must be overridden, or neither; overriding only one throws.
		when {
			getLayoutResId() == null && getWebViewResId() != null ->
				throw IllegalStateException("You must override getLayoutResId() method which must return non null value")
			getLayoutResId() != null && getWebViewResId() == null ->
				throw IllegalStateException("You must override getWebViewResId() method which must return non null value")
		}

		try {
			val view = getLayoutResId()?.let {
				val layout = inflater.inflate(it, container, false)
				// The id is non-null here because the check above rejects a layout with no WebView
				// id.
				webView = layout.findViewById<View>(getWebViewResId()!!) as WebView
				layout
			} ?: run {
				webView = FallbackWebView(requireContext())
				webView
			}

			// Set only after a WebView exists; on the catch path the flag stays false.
			webViewReady = true
			return view
		}
		catch (ignored: AndroidRuntimeException) {
			// Fails if WebView provider is not available on user's device
			return inflater.inflate(R.layout.error_webview_not_found, container, false)
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// When the error layout was inflated, this returns null and all setup is skipped.
		getActiveWebView()?.apply {
			setBackgroundColor(ResourcesCompat.getColor(this@BaseWebFragment.resources, R.color.color_primary, view.context.theme))

			setLayerType(View.LAYER_TYPE_HARDWARE, null)

			webViewClient = AppWebViewClient()
			webChromeClient = AppWebChromeClient()

			settings.run {
				javaScriptEnabled = true

				setSupportZoom(false)
				builtInZoomControls = false
				displayZoomControls = false

				loadsImagesAutomatically = true
				cacheMode = WebSettings.LOAD_DEFAULT
				domStorageEnabled = true
				databaseEnabled = true
				setGeolocationEnabled(true)
			}

			// Exposed to scripts as window.geolocation, so page code can call getCurrentPosition
			// on it.
			addJavascriptInterface(GeolocationBridge(), "geolocation")
		}
	}

	override fun onPause() {
		super.onPause()
		locationHelper.stopLocationUpdates()
		pauseWebView()
	}

	override fun onResume() {
		super.onResume()
		resumeWebView()
	}

	open fun resumeWebView() {
		getActiveWebView()?.onResume()
	}

	open fun pauseWebView() {
		getActiveWebView()?.onPause()
	}

	override fun onDestroyView() {
		// Cleared before super, which calls clearViewCache, so subclasses see no active WebView
		// from then on; the instance itself is destroyed in onDestroy or the next onCreateView.
		webViewReady = false
		super.onDestroyView()
	}

	override fun onDestroy() {
		webView?.let {
			it.destroy()
			webView = null
		}
        super.onDestroy()
	}

	private class AppWebViewClient : WebViewClient(), KLoggable {
		override val logger: KLogger = logger()

		/**
		 * Opens every navigation in an external app and returns true, so the WebView itself never
		 * follows links; shows a toast when no app can handle the URL.
		 */
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			try { ContextCompat.startActivity(view.context, intent, null) }
			catch (e: ActivityNotFoundException) { view.context?.apply { Toast.makeText(this, R.string.error_no_app_for_external_link, Toast.LENGTH_LONG).show() } }
			return true
		}

		@TargetApi(Build.VERSION_CODES.M)
		override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = shouldOverrideUrlLoading(view, request.url.toString())

		override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
			// Replaces the page with the bundled error page for any reported error.
			view.loadUrl("file:///android_asset/html/error.html")
		}
		@TargetApi(Build.VERSION_CODES.M)
		override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
			// Subresource failures are ignored; only main-frame errors reach the handler above.
			if (request.isForMainFrame)
				onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
		}

		override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
			logger.debug { url }
		}

	}

	private inner class AppWebChromeClient : WebChromeClient(), KLoggable {
		override val logger: KLogger = logger()

		override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
			super.onConsoleMessage(message, lineNumber, sourceID)
			logger.debug { String.format("CONSOLE: %s (%d) - %s", sourceID, lineNumber, message) }
		}

		override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
			geoOrigin = origin
			geoCallback = callback
			// Remembers the origin and callback before asking, so the permission result can answer
			// them; skipped when the fragment is not attached.
			if (isAdded) LocationPermissions.ensureLocationPermission(this@BaseWebFragment)
		}
	}

	// --- LOCATION BRIDGES ---

	inner class GeolocationBridge {
		@Suppress("UNUSED_PARAMETER")
		@JavascriptInterface
		fun getCurrentPosition(callback: Any?) {
			// The script callback is not used; the permission result either starts the location
			// helper or calls window.geolocationErrorCallback.
			LocationPermissions.ensureLocationPermission(this@BaseWebFragment)
		}
	}
}
