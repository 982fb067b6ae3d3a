// Stand-in for Unity Ads' com.unity3d.services.banners.UnityBannerSize (an ad service no registry
// here serves): a banner's width and height in dp.
package com.unity3d.services.banners

class UnityBannerSize(val width: Int, val height: Int)
