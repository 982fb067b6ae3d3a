// Stand-in for Unity Ads' com.unity3d.services.banners.BannerView (an ad service no registry here
// serves): a visible placeholder box of the banner's size saying "Ad", which reports loaded to its
// listener on load() and a click when tapped.
package com.unity3d.services.banners

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView

class BannerView(activity: Activity, placementId: String, size: UnityBannerSize) : RelativeLayout(activity) {

    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView?)
        fun onBannerClick(bannerAdView: BannerView?)
        fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?)
        fun onBannerLeftApplication(bannerView: BannerView?)
    }

    private var listener: IListener? = null

    init {
        val density = activity.resources.displayMetrics.density
        val text = TextView(activity).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
        }
        val params = LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        params.addRule(CENTER_IN_PARENT)
        addView(text, params)
        setOnClickListener { listener?.onBannerClick(this) }
    }

    fun setListener(listener: IListener?) {
        this.listener = listener
    }

    /**
     * Reports loaded at once and never fails in this stub; Unity Ads fetches an ad first and may
     * report a failure.
     */
    fun load() {
        listener?.onBannerLoaded(this)
    }

    fun destroy() {
        listener = null
    }
}
