package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

/**
 * Stand-in for FairBid's rewarded ads (an ad service, not rebuilt here); see Placements.
 */
public class Rewarded {
    private static final Placements placements = new Placements();
    private static RewardedListener listener;

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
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
        placements.show(placementId, (id, data) -> listener.onShow(id, data), (id, rewarded) -> listener.onCompletion(id, rewarded),
                id -> listener.onHide(id), (id, data) -> listener.onShowFailure(id, data));
    }

    /** A test's own call: the placement fills its requests; completes tells whether the ad is watched to the end. */
    public static void fill(String placementId, boolean completes) {
        placements.fill(placementId, completes);
    }
}
