/*
 * Stand-in for CardStackView 1.x (not served): the top card, holding the adapter's view and an
 * overlay above it that swipe animations may fade in.
 */
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.widget.FrameLayout;

public class CardContainerView extends FrameLayout {
    private final FrameLayout overlayContainer;

    CardContainerView(Context context) {
        super(context);
        overlayContainer = new FrameLayout(context);
        overlayContainer.setAlpha(0f);
    }

    void show(android.view.View card) {
        removeAllViews();
        setTranslationX(0f);
        setTranslationY(0f);
        setRotation(0f);
        overlayContainer.setAlpha(0f);
        if (card != null) addView(card);
        addView(overlayContainer);
    }

    public FrameLayout getOverlayContainer() {
        return overlayContainer;
    }
}
