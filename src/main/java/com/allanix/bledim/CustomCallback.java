/*
 * Declares two callbacks that each take a packed color int, one for picking a color and one for
 * confirming it.
 */
package com.allanix.bledim;

public interface CustomCallback {
    void pickupColorCallback(int color);

    void sureToPickupColorCallback(int color);
}
