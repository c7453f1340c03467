package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.mediation.MediatedNetwork;

/**
 * Stand-in for FairBid's start listener (an ad service, not rebuilt here).
 */
public interface FairBidListener {
    void onNetworkStarted(MediatedNetwork network);

    void onNetworkFailedToStart(MediatedNetwork network, String errorMessage);

    void mediationStarted();

    void mediationFailedToStart(String errorMessage, int code);
}
