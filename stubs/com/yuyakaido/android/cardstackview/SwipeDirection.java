/*
 * Stand-in for CardStackView 1.x (not served): the directions a card leaves the stack in.
 */
package com.yuyakaido.android.cardstackview;

public enum SwipeDirection {
    Left, Right, Top, Bottom
}
