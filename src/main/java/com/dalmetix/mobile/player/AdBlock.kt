/*
 * Decides whether a URI should be blocked and, if so, supplies an empty plain-text response for
 * it. The response method only wraps blocked, returning one shared zero-byte response or null.
 * Blocked checks three things in a fixed order: the scheme, then the host against the listed
 * domains, then the path for a few script names. The object keeps no state that changes, so calls
 * can come in any order.
 */
package com.dalmetix.mobile.player

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

object AdBlock {
    /**
     * The response is built once and handed back for every blocked request, so each block returns
     * the same object, and its body has zero bytes.
     */
    private val empty = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /** Hosts that are blocked, together with all of their subdomains. */
    private val hosts =
        setOf(
            "doubleclick.net",
            "googleadservices.com",
            "googlesyndication.com",
            "adservice.google.com",
            "adservice.google.com.ph",
            "pagead2.googlesyndication.com",
            "tpc.googlesyndication.com",
            "partner.googleadservices.com",
            "adssettings.google.com",
            "adnxs.com",
            "adsrvr.org",
            "adform.net",
            "adsafeprotected.com",
            "adtrafficquality.google",
            "advertising.com",
            "adcolony.com",
            "adsterra.com",
            "adcash.com",
            "ad-maven.com",
            "adexchangeprediction.com",
            "adexchangeguru.com",
            "adexchangemachine.com",
            "adsco.re",
            "ad-score.com",
            "adscore.com",
            "advertserve.com",
            "bidswitch.net",
            "casalemedia.com",
            "contextweb.com",
            "criteo.com",
            "criteo.net",
            "exoclick.com",
            "hilltopads.net",
            "juicyads.com",
            "mgid.com",
            "moatads.com",
            "openx.net",
            "outbrain.com",
            "popads.net",
            "popcash.net",
            "popmyads.com",
            "propellerads.com",
            "propellerclick.com",
            "pubmatic.com",
            "quantserve.com",
            "revcontent.com",
            "rubiconproject.com",
            "scorecardresearch.com",
            "serving-sys.com",
            "smartadserver.com",
            "spotxchange.com",
            "taboola.com",
            "trafficjunky.net",
            "trafficjunky.com",
            "tsyndicate.com",
            "onclickads.net",
            "onclckads.net",
            "clickadu.com",
            "clickadu.net",
            "richads.com",
            "galaksion.com",
            "ad-delivery.net",
            "ad.doubleclick.net",
            "static.doubleclick.net",
            "media.net",
            "yieldmo.com",
            "zedo.com",
            "2mdn.net",
            "amazon-adsystem.com",
            "facebook.net",
            "connect.facebook.net",
            "tradedoubler.com",
            "ad.gt",
            "ads.linkedin.com",
            "ads-twitter.com",
            "ads.yahoo.com",
            "adserver.yahoo.com",
            "imasdk.googleapis.com",
            "googleads.g.doubleclick.net",
            "pubads.g.doubleclick.net",
            "securepubads.g.doubleclick.net",
            "pagead.l.doubleclick.net",
            "g.doubleclick.net",
            "googleads4.g.doubleclick.net",
            "ad.youtube.com",
            "innovid.com",
            "teads.tv",
            "spotx.tv",
            "springserve.com",
            "lkqd.net",
            "stickyadstv.com",
            "unrulymedia.com",
            "highperformanceformat.com",
            "profitableratecpm.com",
            "realsrv.com",
            "r9cdn.net",
            "shakegoldfish.com",
            "fwmrm.net",
            "freewheel.tv",
            "1dmp.io",
            "smartclip.net",
            "trip.com",
            "ctrip.com",
            "tripcdn.com",
            "clicktripz.com",
            "booking.com",
            "bstatic.com",
            "agoda.com",
            "kayak.com",
            "tripadvisor.com",
            "trivago.com",
            "expedia.com",
            "hotels.com",
            "orbitz.com",
            "priceline.com",
            "hotwire.com",
            "travelocity.com",
            "intentmedia.net",
            "mediaalpha.com",
            "mynahsterfez.shop",
            "t.co",
            "bit.ly",
            "tinyurl.com",
            "cutt.ly",
            "is.gd",
        )

    /**
     * Returns the shared empty response when blocked(uri) is true and null otherwise, so the
     * caller only needs to check for null.
     */
    fun response(uri: Uri): WebResourceResponse? {
        return if (blocked(uri)) empty else null
    }

    fun blocked(uri: Uri): Boolean {
        // A missing scheme becomes an empty string, which matches none of the three scheme names
        // checked next.
        val scheme = uri.scheme?.lowercase() ?: ""
        // Schemes are checked before the host because URIs such as mailto: often have no host, and
        // the next line would return false for them.
        if (scheme == "intent" || scheme == "market" || scheme == "mailto") return true
        // With no host the URI is not blocked, and the path rules below are skipped as well.
        val host = uri.host?.lowercase() ?: return false
        // A host matches an entry exactly or on a dot boundary. For the entry "adnxs.com",
        // "ib.adnxs.com" matches because it ends with ".adnxs.com", while "fooadnxs.com" does not.
        // The host is lowercased so that it can match the lowercase entries.
        if (hosts.any { host == it || host.endsWith(".$it") }) return true
        // Only the encoded path is lowercased and checked, never the query string. A path such as
        // "/js/ima3_debug.js" needs its own test because it does not contain "ima3.js".
        val path = uri.encodedPath?.lowercase() ?: ""
        return (path.contains("/imasdk/") || path.contains("ima3.js")) ||
            path.contains("ima3_debug.js")
    }
}
