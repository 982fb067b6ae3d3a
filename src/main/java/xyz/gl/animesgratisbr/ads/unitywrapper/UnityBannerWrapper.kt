/*
 * Wraps a Unity Ads banner in the BannerWrapper contract. The banner view is built lazily on first
 * use. attachTo places it in a layout and starts loading it, and the SDK's callbacks are passed on
 * to the wrapper's listener. Calling onDestroy before attachTo still builds the view, only to
 * destroy it.
 */
package xyz.gl.animesgratisbr.ads.unitywrapper

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import unnamed.log
import xyz.gl.animesgratisbr.ads.BannerWrapper

class UnityBannerWrapper(context: Context, listener: BannerWrapper.Listener, adId: String) : BannerWrapper(context, listener), BannerView.IListener {

    val tag = UnityBannerWrapper::class.java.simpleName
    val bannerView by lazy {

        // The context is cast to Activity, so a non-Activity context makes the first access of
        // bannerView throw.
        BannerView(context as Activity, adId, UnityBannerSize(320, 50)).apply { setListener(this@UnityBannerWrapper) }
    }

    override fun onDestroy() {

        bannerView.destroy()
        super.onDestroy()
    }

    override fun attachTo(parent: RelativeLayout) {

        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        bannerView.layoutParams = params
        // Clearing the parent first leaves only this banner in it, even after repeated attachTo
        // calls.
        parent.removeAllViews()
        parent.addView(bannerView)

        // Exceptions thrown by load are only logged, so the listener learns of failures only
        // through onBannerFailedToLoad.
        try { bannerView.load() }
        catch (e: Exception) {

            e.log()
        }
    }

    override fun onBannerLoaded(view: BannerView?) { listener.onBannerLoaded() }

    override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) { listener.onBannerFailedToLoad() }

    override fun onBannerClick(view: BannerView?) { listener.onBannerClick() }

    override fun onBannerLeftApplication(view: BannerView?) {  }
}
