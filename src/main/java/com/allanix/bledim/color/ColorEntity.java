/*
 * Holds a color list and a type plus speed, light and flash settings, and is serializable so it
 * can be passed whole. reset derives default settings from the list and type, and calculateSpeed
 * and calculateSlider convert between slider position and speed in opposite directions.
 */
package com.allanix.bledim.color;

import com.allanix.bledim.CommonDef;

import java.io.Serializable;
import java.util.ArrayList;

public class ColorEntity implements Serializable {

    public static final long serialVersionUID = 9527L;

    private ArrayList<Integer> colorList;

    private int type;

    public int speed = 0;

    public int light = 0;

    /**
     * SPEED_MAX is the lower of the two values, and reset sets it as the speed in every case.
     */
    public static int SPEED_MAX = 1380;
    public static int SPEED_MIN = 5000;

    public int flash = 0;

    public void setSeekbar(int speed, int light, int flash) {
        this.speed = speed;
        this.light = light;
        this.flash = flash;
    }

    /**
     * Empty or null list: light and flash are 0. Otherwise light is 255, and flash is 5 only for
     * type 1 with more than one color. Speed is SPEED_MAX either way.
     */
    public void reset() {
        if (colorList == null || colorList.size() < 1) {
            this.light = 0;
            this.flash = 0;
            this.speed = SPEED_MAX;
        } else {
            this.light = 255;
            this.speed = SPEED_MAX;
            this.flash = 0;
            if (colorList.size() == 1) {
                this.flash = 0;
            } else {
                if (this.type == CommonDef.ColorType_Rectangle) {
                    this.flash = 5;
                }
            }
        }
    }

    public ArrayList<Integer> getColorList() {
        return colorList;
    }

    public void setColorList(ArrayList<Integer> colorList) {
        this.colorList = colorList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Maps slider position x to 4000 - 3.9x, truncated toward zero; for example, x = 100 gives
     * 3610.
     */
    public static int calculateSpeed(int i) {
        return frequencyChange(i);
    }

    /**
     * Inverse of calculateSpeed: (4000 - t) / 3.9, truncated, so 3610 gives back 100.
     */
    public static int calculateSlider(int i) {
        return freTimeChangeOther(i);
    }

    private static int freTimeChangeOther(int t) {
        return (int) ((4000 - t) / 3.9);
    }

    private static int frequencyChange(int x) {
        return (int) (4000 - 3.9 * x);
    }

    /**
     * Stores the given list reference and type; speed, light and flash stay 0 until setSeekbar or
     * reset is called.
     */
    public ColorEntity(ArrayList<Integer> colors, int type) {
        this.colorList = colors;
        this.type = type;
    }

}
