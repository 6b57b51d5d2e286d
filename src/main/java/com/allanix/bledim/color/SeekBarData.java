/*
 * Builds fifteen brightness, change-speed and strobe settings for a page, pairing slot i with
 * color entry i.
 */
package com.allanix.bledim.color;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存SeekBar的数据
 */
@Deprecated
public class SeekBarData {
    public int light; //亮度
    public int speed; //变色速度
    public int flash; //频闪频率

    /**
     * Always returns 15 slots, each with light 255. A slot whose entry has exactly one color gets
     * flash 0 and keeps speed 0. Any other slot gets speed 5000 and flash 5. With page 1's 11
     * defaults, slots 0 to 6 are static, while slots 7 to 14 get 5000 and 5.
     */
    public static List<SeekBarData> createSeekBarDataList(List<ColorEntity> entities){
        List<SeekBarData> seekBarDataList = new ArrayList<>();
        for (int i = 0; i< 15;i++){
            SeekBarData data = new SeekBarData();
            if (entities.size()>i){
                data.setLight(255);
                if (entities.get(i).getColorList().size()==1) {
                    // 0 表示静态
                    data.setFlash(0);
                }else {
                    // 有变色的情况
                    data.setSpeed(5000);
                    data.setFlash(5);
                }
            } else {
                data.setSpeed(5000);
                data.setLight(255);
                data.setFlash(5);
            }
            seekBarDataList.add(data);
        }
        return seekBarDataList;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }
}
