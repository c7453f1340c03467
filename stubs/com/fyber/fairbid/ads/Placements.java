package com.fyber.fairbid.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for FairBid's placements (an ad service, not rebuilt here): there is no ad network, so a
 * request finds no fill unless a test's own call makes the placement available. Listener calls come
 * on the main thread, in the order an ad network makes them.
 */
class Placements {
    private final Map<String, Boolean> fills = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Makes the placement fill its requests; completes tells whether its ad is watched to the end. */
    void fill(String placementId, boolean completes) {
        fills.put(placementId, completes);
    }

    boolean isAvailable(String placementId) {
        return loaded.contains(placementId);
    }

    void request(String placementId, BiConsumer<String, String> onRequestStart, Consumer<String> onAvailable, Consumer<String> onUnavailable) {
        main.post(() -> {
            onRequestStart.accept(placementId, UUID.randomUUID().toString());
            if (fills.containsKey(placementId)) {
                loaded.add(placementId);
                onAvailable.accept(placementId);
            } else {
                onUnavailable.accept(placementId);
            }
        });
    }

    /** onCompletion is null for an interstitial. */
    void show(String placementId, BiConsumer<String, ImpressionData> onShow, BiConsumer<String, Boolean> onCompletion,
              Consumer<String> onHide, BiConsumer<String, ImpressionData> onShowFailure) {
        // The whole show runs at once with nothing on screen: onShow, completion and onHide come
        // back to back and onClick is never called, whereas FairBid calls them as the user views,
        // taps and closes the ad.
        main.post(() -> {
            if (!loaded.remove(placementId)) {
                onShowFailure.accept(placementId, new ImpressionData());
                return;
            }
            onShow.accept(placementId, new ImpressionData());
            if (onCompletion != null) {
                onCompletion.accept(placementId, fills.get(placementId));
            }
            onHide.accept(placementId);
        });
    }
}
