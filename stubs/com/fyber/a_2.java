package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

/**
 * Stand-in for FairBid's start (an ad service, not rebuilt here): mediation starts at once, with
 * no ad network behind it.
 */
public class a_2 {
    private FairBidListener listener;

    public static a_2 b(String appId) {
        return new a_2();
    }

    /** Debug logging on. */
    public a_2 d() {
        return this;
    }

    public a_2 k(FairBidListener fairBidListener) {
        listener = fairBidListener;
        return this;
    }

    /** Starts mediation. */
    public void j(Activity activity) {
        // onNetworkStarted, onNetworkFailedToStart and mediationFailedToStart are never called
        // here; FairBid reports each mediated network as it starts.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.mediationStarted();
            }
        });
    }
}
