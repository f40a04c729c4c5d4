// Stand-in for play-services-ads' AdListener (not served here): the stand-in ad calls
// onAdClosed when it is shown.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}
}
