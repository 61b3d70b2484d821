/*
 * Stand-in for CardStackView 1.x (not served): shows the adapter's view for the top card; a tap
 * clicks it, a drag past a quarter of the width or height swipes it away (a shorter one returns
 * it), swipe() plays the given animations and moves on, reverse() goes back one card.
 */
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Only the top card is shown here, while the library stacks several cards behind it.
 */
public class CardStackView extends FrameLayout {
    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        void onCardSwiped(SwipeDirection direction);

        void onCardReversed();

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    private final CardContainerView topView;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showTop();
        }
    };
    private BaseAdapter adapter;
    private CardEventListener listener;
    private int topIndex;
    private float downX, downY;

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        topView = new CardContainerView(context);
        addView(topView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A new adapter starts the stack over at its first card. */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        topIndex = 0;
        showTop();
    }

    public void setCardEventListener(CardEventListener listener) {
        this.listener = listener;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public CardContainerView getTopView() {
        return topView;
    }

    /** The cards already seen stay seen when the adapter's data grows, as they do anyway here. */
    public void setPaginationReserved() {
    }

    private void showTop() {
        boolean hasCard = adapter != null && topIndex < adapter.getCount();
        topView.show(hasCard ? adapter.getView(topIndex, null, topView) : null);
    }

    public void swipe(SwipeDirection direction, AnimatorSet cardAnimation, AnimatorSet overlayAnimation) {
        if (adapter == null || topIndex >= adapter.getCount()) return;
        AnimatorSet both = new AnimatorSet();
        both.playTogether(cardAnimation, overlayAnimation);
        both.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                swiped(direction);
            }
        });
        both.start();
    }

    private void swiped(SwipeDirection direction) {
        topIndex++;
        showTop();
        if (listener != null) listener.onCardSwiped(direction);
    }

    public void reverse() {
        if (topIndex == 0) return;
        topIndex--;
        showTop();
        if (listener != null) listener.onCardReversed();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || topIndex >= adapter.getCount()) return false;
        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag here only moves the card, while the library also rotates it as it is
                // dragged.
                topView.setTranslationX(dx);
                topView.setTranslationY(dy);
                if (listener != null) listener.onCardDragging(dx / Math.max(getWidth(), 1), dy / Math.max(getHeight(), 1));
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    if (listener != null) listener.onCardClicked(topIndex);
                } else if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > getWidth() / 4f) {
                    swiped(dx < 0 ? SwipeDirection.Left : SwipeDirection.Right);
                } else if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > getHeight() / 4f) {
                    swiped(dy < 0 ? SwipeDirection.Top : SwipeDirection.Bottom);
                } else {
                    topView.setTranslationX(0f);
                    topView.setTranslationY(0f);
                    if (listener != null) listener.onCardMovedToOrigin();
                }
                return true;
            default:
                return true;
        }
    }
}
