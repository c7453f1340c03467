package com.fyber.fairbid.ads;

/**
 * Stand-in for FairBid's impression data (an ad service, not rebuilt here).
 */
public class ImpressionData {
}
