package com.fyber.fairbid.ads.mediation;

/**
 * Stand-in for FairBid's mediated network (an ad service, not rebuilt here).
 */
public class MediatedNetwork {
}
