/*
 * Integer codes for how a button lays out its colors: one gradient, equal blocks, or none.
 */
package com.allanix.bledim;

public class CommonDef {
    public static final int ColorType_Linear = 0;
    public static final int ColorType_Rectangle = 1;
    public static final int ColorType_None = -1;
}
