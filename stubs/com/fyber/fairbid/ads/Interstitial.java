package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

/**
 * Stand-in for FairBid's interstitials (an ad service, not rebuilt here); see Placements.
 */
public class Interstitial {
    private static final Placements placements = new Placements();
    private static InterstitialListener listener;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    /** Nothing requests by itself here, so there is nothing to turn off. */
    public static void disableAutoRequesting(String placementId) {
    }

    public static boolean isAvailable(String placementId) {
        return placements.isAvailable(placementId);
    }

    public static void request(String placementId) {
        placements.request(placementId, (id, request) -> listener.onRequestStart(id, request), id -> listener.onAvailable(id), id -> listener.onUnavailable(id));
    }

    public static void show(String placementId, Activity activity) {
        placements.show(placementId, (id, data) -> listener.onShow(id, data), null, id -> listener.onHide(id), (id, data) -> listener.onShowFailure(id, data));
    }

    /** A test's own call: the placement fills its requests. */
    public static void fill(String placementId) {
        placements.fill(placementId, true);
    }
}
