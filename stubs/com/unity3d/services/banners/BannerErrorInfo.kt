// Stand-in for Unity Ads' com.unity3d.services.banners.BannerErrorInfo (an ad service no registry
// here serves): why a banner failed to load.
package com.unity3d.services.banners

class BannerErrorInfo(@JvmField val errorMessage: String)
