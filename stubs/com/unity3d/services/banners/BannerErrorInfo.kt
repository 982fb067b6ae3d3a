// Stand-in for Unity Ads' com.unity3d.services.banners.BannerErrorInfo (an ad service no registry
// here serves): handed to the listener when a banner fails to load.
package com.unity3d.services.banners

/**
 * Carries no error code or message in this stub, unlike Unity Ads' class.
 */
class BannerErrorInfo
