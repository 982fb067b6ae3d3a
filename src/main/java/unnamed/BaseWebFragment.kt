/*
 * Hosts one WebView as the fragment's whole view, with JavaScript on. It loads getFullUrl() when
 * the view is created, so subclasses override that to choose the page.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** A fragment showing the page getFullUrl() in a WebView, links followed inside it. */
abstract class BaseWebFragment : Fragment() {

    abstract fun getBaseUrl(): String

    /** The page to load: subclasses add their url to this empty start. */
    open fun getFullUrl(): String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            // Setting any WebViewClient keeps navigation inside this WebView, instead of sending
            // it to an outside browser.
            webViewClient = WebViewClient()
            // Runs in every onCreateView, so a recreated view loads the page afresh.
            loadUrl(getFullUrl())
        }
}
