/*
 * Keeps four numbered pages of preset color entries in app-private files, one file per page, using
 * Java serialization. Each getColorC* reader deserializes its page's file through getObject. When
 * that yields null, because the file is absent or unreadable, the reader builds the page's
 * defaults with the matching init method. That method writes the defaults with savePageInfo before
 * returning them, so the next read finds the file. saveColorList maps page numbers 1 to 4 onto the
 * same file names, so an edited list replaces what the readers return from then on.
 */
package com.allanix.bledim.color;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.allanix.bledim.CommonDef;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ColorUtil {

    /**
     * File names in the app's private storage, one per page; saveColorList's page numbers 1 to 4
     * map onto C1 to C4 in this order.
     */
    public static final String FILENAME_C1 = "color_c1";
    public static final String FILENAME_C2 = "color_c2";
    public static final String FILENAME_C3 = "color_c3";
    public static final String FILENAME_C4 = "color_c4";

    /**
     * 读取预设颜色信息, 不存在时初始化并存储
     */
    public static List<ColorEntity> getColorC1(Context mContext) {
        // Null covers both a first run with no file and a file that failed to deserialize; either
        // way the page-1 defaults are rebuilt and written over the file.
        Object objectC1 = getObject(mContext, FILENAME_C1);
        if (objectC1 == null) {
            return initColorC1(mContext);
        }
        // The element type is not checked here: the result is whatever object was last saved under
        // this file name, read back as written.
        return (List<ColorEntity>) objectC1;
    }

    public static List<ColorEntity> getColorC2(Context mContext) {
        Object objectC2 = getObject(mContext, FILENAME_C2);
        if (objectC2 == null) {
            return initColorC2(mContext);
        }
        return (List<ColorEntity>) objectC2;
    }

    /**
     * Same read-or-initialize pattern as page 1, but with the page-3 builder, which is told the
     * file name to save under.
     */
    public static List<ColorEntity> getColorC3(Context context) {
        Object obj = getObject(context, FILENAME_C3);
        if (obj == null) {
            return initColorThree(context, FILENAME_C3);
        }
        return (List<ColorEntity>) obj;
    }

    public static List<ColorEntity> getColorC4(Context context) {
        Object obj = getObject(context, FILENAME_C4);
        if (obj == null) {
            // initColorFour saves under the name passed in, so later reads of page 4 come from the
            // file instead of rebuilding.
            return initColorFour(context, FILENAME_C4);
        }
        return (List<ColorEntity>) obj;
    }

    /**
     * Builds the 13 default page-4 entries in a fixed order, saves them under filename and returns
     * the same list. It matches initColorThree except at positions 5 and 6: position 5 is
     * rgb(254,254,254) here instead of Color.WHITE, and position 6 is Color.WHITE (Linear) instead
     * of orange.
     */
    public static List<ColorEntity> initColorFour(Context context, String filename) {
        Log.e("initColor", "初始化颜色");
        ArrayList<Integer> red = new ArrayList<>();
        red.add(Color.RED);
        ArrayList<Integer> green = new ArrayList<>();
        green.add(Color.GREEN);
        ArrayList<Integer> blue = new ArrayList<>();
        blue.add(Color.BLUE);
        ArrayList<Integer> yellow = new ArrayList<>();
        yellow.add(Color.YELLOW);
        ArrayList<Integer> demo5 = new ArrayList<>();
        demo5.add(Color.rgb(115, 24, 129));
        ArrayList<Integer> white = new ArrayList<>();
        white.add(Color.rgb(254, 254, 254));
        ArrayList<Integer> fade = new ArrayList<>();
        fade.add(Color.WHITE);

        // light holds six colors with no black between them, unlike twoToOne below, which follows
        // each of red, green and blue with black.
        ArrayList<Integer> light = new ArrayList<>();
        light.add(Color.RED);
        light.add(Color.GREEN);
        light.add(Color.BLUE);
        light.add(Color.YELLOW);
        light.add(Color.rgb(222, 35, 222));
        light.add(Color.rgb(45, 255, 255));

        ArrayList<Integer> twoToOne = new ArrayList<>();
        twoToOne.add(Color.RED);
        twoToOne.add(Color.BLACK);
        twoToOne.add(Color.GREEN);
        twoToOne.add(Color.BLACK);
        twoToOne.add(Color.BLUE);
        twoToOne.add(Color.BLACK);

        //顺序跳变
        ArrayList<Integer> skip = new ArrayList<>();
        skip.add(Color.RED);
        skip.add(Color.GREEN);
        skip.add(Color.BLUE);

        //顺序跳变
        ArrayList<Integer> skipAdv = new ArrayList<>();
        // Extends the three-color skip sequence by putting black after each of the first four
        // colors and then adding two rgb colors, ten values in all.
        skipAdv.add(Color.RED);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.GREEN);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.BLUE);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.YELLOW);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.rgb(222, 35, 222));
        skipAdv.add(Color.rgb(45, 255, 255));


        ArrayList<Integer> fadeRED = new ArrayList<>();
        fadeRED.add(Color.RED);
        fadeRED.add(Color.BLACK);

        ArrayList<Integer> twoFade = new ArrayList<>();
        twoFade.add(Color.RED);
        twoFade.add(Color.BLACK);
        twoFade.add(Color.BLUE);
        twoFade.add(Color.BLACK);

        // List order is the entry's position on the page, and SeekBarData.createSeekBarDataList
        // pairs its settings with entries by this same index.
        List<ColorEntity> entities = new ArrayList<>();
        entities.add(new ColorEntity(red, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(green, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(blue, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo5, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(white, CommonDef.ColorType_Rectangle));
        // 渐变-白
        entities.add(new ColorEntity(fade, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(light, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(twoToOne, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(skip, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(skipAdv, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(fadeRED, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(twoFade, CommonDef.ColorType_Rectangle));
        // Saving before returning is what stops the next getColorC4 from rebuilding; if the write
        // fails, the exception is only printed and the list is still returned.
        savePageInfo(context, entities, filename);
        return entities;
    }

    /**
     * Builds the 13 default page-3 entries with the same layout as initColorFour, except that
     * entry 5 is Color.WHITE and entry 6 is orange, typed Linear.
     */
    public static List<ColorEntity> initColorThree(Context context, String filename) {
        Log.e("initColor", "初始化颜色");
        ArrayList<Integer> red = new ArrayList<>();
        red.add(Color.RED);
        ArrayList<Integer> green = new ArrayList<>();
        green.add(Color.GREEN);
        ArrayList<Integer> blue = new ArrayList<>();
        blue.add(Color.BLUE);
        ArrayList<Integer> yellow = new ArrayList<>();
        yellow.add(Color.YELLOW);
        ArrayList<Integer> demo5 = new ArrayList<>();
        demo5.add(Color.rgb(115, 24, 129));

        ArrayList<Integer> white = new ArrayList<>();
        white.add(Color.WHITE);
        ArrayList<Integer> orange = new ArrayList<>();
        // parseColor with a six-digit hex string gives an opaque color, with alpha set to 0xFF.
        orange.add(Color.parseColor("#FFA500"));

        ArrayList<Integer> light = new ArrayList<>();
        light.add(Color.RED);
        light.add(Color.GREEN);
        light.add(Color.BLUE);
        light.add(Color.YELLOW);
        light.add(Color.rgb(222, 35, 222));
        light.add(Color.rgb(45, 255, 255));

        ArrayList<Integer> twoToOne = new ArrayList<>();
        twoToOne.add(Color.RED);
        twoToOne.add(Color.BLACK);
        twoToOne.add(Color.GREEN);
        twoToOne.add(Color.BLACK);
        twoToOne.add(Color.BLUE);
        twoToOne.add(Color.BLACK);

        //顺序跳变
        ArrayList<Integer> skip = new ArrayList<>();
        skip.add(Color.RED);
        skip.add(Color.GREEN);
        skip.add(Color.BLUE);

        //顺序跳变
        ArrayList<Integer> skipAdv = new ArrayList<>();
        skipAdv.add(Color.RED);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.GREEN);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.BLUE);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.YELLOW);
        skipAdv.add(Color.BLACK);
        skipAdv.add(Color.rgb(222, 35, 222));
        skipAdv.add(Color.rgb(45, 255, 255));


        ArrayList<Integer> fadeRED = new ArrayList<>();
        fadeRED.add(Color.RED);
        fadeRED.add(Color.BLACK);

        ArrayList<Integer> twoFade = new ArrayList<>();
        twoFade.add(Color.RED);
        twoFade.add(Color.BLACK);
        twoFade.add(Color.BLUE);
        twoFade.add(Color.BLACK);

        List<ColorEntity> entities = new ArrayList<>();
        entities.add(new ColorEntity(red, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(green, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(blue, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo5, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(white, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(orange, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(light, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(twoToOne, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(skip, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(skipAdv, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(fadeRED, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(twoFade, CommonDef.ColorType_Rectangle));
        savePageInfo(context, entities, filename);
        return entities;
    }

    /**
     * Builds the 15 page-2 defaults, every one with a blue component of zero, and always saves
     * them under FILENAME_C2. Some colors repeat as separate entries, such as rgb(255,100,0) twice
     * and rgb(150,255,0) three times. Such repeats differ only in their position or their type.
     */
    public static ArrayList<ColorEntity> initColorC2(Context context) {
        Log.e("initColor", "初始化颜色");
        ArrayList<Integer> wwwwww = new ArrayList<>();
        wwwwww.add(Color.rgb(255, 200, 0));
        ArrayList<Integer> wwWWww = new ArrayList<>();
        wwWWww.add(Color.rgb(255, 50, 0));
        ArrayList<Integer> WWWWWW = new ArrayList<>();
        WWWWWW.add(Color.rgb(255, 100, 0));
        ArrayList<Integer> demo2 = new ArrayList<>();
        demo2.add(Color.rgb(255, 100, 0));
        ArrayList<Integer> wwwwww2 = new ArrayList<>();
        wwwwww2.add(Color.rgb(255, 200, 0));
        ArrayList<Integer> yellow5255 = new ArrayList<>();
        yellow5255.add(Color.rgb(255, 255, 0));
        ArrayList<Integer> yellow5255_2 = new ArrayList<>();
        yellow5255_2.add(Color.rgb(255, 255, 0));
        ArrayList<Integer> yellow150255 = new ArrayList<>();
        yellow150255.add(Color.rgb(150, 255, 0));
        ArrayList<Integer> yellow150255_2 = new ArrayList<>();
        yellow150255_2.add(Color.rgb(150, 255, 0));
        ArrayList<Integer> yellow150255_3 = new ArrayList<>();
        yellow150255_3.add(Color.rgb(150, 255, 0));
        ArrayList<Integer> rgb0255 = new ArrayList<>();
        rgb0255.add(Color.rgb(0, 255, 0));

        // The multi-color entries keep their colors in list order: demo3 and demo1 hold four
        // values each and demo4 holds two.
        ArrayList<Integer> demo3 = new ArrayList<>();
        demo3.add(Color.rgb(100, 128, 0));
        demo3.add(Color.rgb(255, 128, 0));
        demo3.add(Color.rgb(90, 255, 0));
        demo3.add(Color.rgb(80, 25, 0));
        ArrayList<Integer> demo4 = new ArrayList<>();
        demo4.add(Color.rgb(100, 38, 0));
        demo4.add(Color.rgb(25, 128, 0));
        ArrayList<Integer> demo1 = new ArrayList<>();
        demo1.add(Color.rgb(120, 138, 0));
        demo1.add(Color.rgb(25, 128, 0));
        demo1.add(Color.rgb(190, 255, 0));
        // demo1 repeats rgb(190,255,0) back to back; nothing here removes duplicate colors within
        // an entry.
        demo1.add(Color.rgb(190, 255, 0));
        ArrayList<Integer> demo5 = new ArrayList<>();
        demo5.add(Color.rgb(120, 138, 0));
        demo5.add(Color.rgb(25, 128, 0));
        demo5.add(Color.rgb(190, 255, 0));
        demo5.add(Color.rgb(80, 225, 0));

        // Entries 6 and 9 are Linear and the other thirteen are Rectangle.
        ArrayList<ColorEntity> entities = new ArrayList<>();
        entities.add(new ColorEntity(wwwwww, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(wwWWww, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(WWWWWW, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo2, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(wwwwww2, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow5255, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow5255_2, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(yellow150255, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow150255_2, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(yellow150255_3, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(rgb0255, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo3, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo4, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo1, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(demo5, CommonDef.ColorType_Rectangle));

        savePageInfo(context, entities, FILENAME_C2);
        return entities;
    }

    /**
     * Builds the 11 page-1 defaults, all grays with equal red, green and blue, and saves them
     * under FILENAME_C1. Entries 6 and 9 (color7 and color10) are Linear and the rest are
     * Rectangle; color8 through color11 hold two to five shades each.
     */
    public static ArrayList<ColorEntity> initColorC1(Context context) {
        Log.e("initColor", "初始化颜色");
        ArrayList<Integer> color1 = new ArrayList<>();
        color1.add(Color.rgb(255, 255, 255));
        ArrayList<Integer> color2 = new ArrayList<>();
        color2.add(Color.rgb(186, 186, 186));
        ArrayList<Integer> color3 = new ArrayList<>();
        color3.add(Color.rgb(106, 106, 106));
        ArrayList<Integer> color4 = new ArrayList<>();
        color4.add(Color.rgb(32, 32, 32));
        ArrayList<Integer> color5 = new ArrayList<>();
        color5.add(Color.rgb(16, 16, 16));
        ArrayList<Integer> color6 = new ArrayList<>();
        color6.add(Color.rgb(8, 8, 8));
        ArrayList<Integer> color7 = new ArrayList<>();
        color7.add(Color.rgb(100, 100, 100));
        ArrayList<Integer> color8 = new ArrayList<>();
        color8.add(Color.rgb(123, 123, 123));
        color8.add(Color.rgb(23, 23, 23));
        color8.add(Color.rgb(223, 223, 223));
        ArrayList<Integer> color9 = new ArrayList<>();
        color9.add(Color.rgb(11, 11, 11));
        color9.add(Color.rgb(123, 123, 123));
        color9.add(Color.rgb(200, 200, 200));
        color9.add(Color.rgb(44, 44, 44));
        color9.add(Color.rgb(89, 89, 89));
        ArrayList<Integer> color10 = new ArrayList<>();
        color10.add(Color.rgb(80, 80, 80));
        color10.add(Color.rgb(89, 89, 89));
        ArrayList<Integer> color11 = new ArrayList<>();
        color11.add(Color.rgb(189, 189, 189));
        color11.add(Color.rgb(9, 9, 9));
        color11.add(Color.rgb(229, 229, 229));
        color11.add(Color.rgb(0, 0, 0));

        ArrayList<ColorEntity> entities = new ArrayList<>();
        entities.add(new ColorEntity(color1, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color2, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color3, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color4, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color5, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color6, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color7, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(color8, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color9, CommonDef.ColorType_Rectangle));
        entities.add(new ColorEntity(color10, CommonDef.ColorType_Linear));
        entities.add(new ColorEntity(color11, CommonDef.ColorType_Rectangle));

        savePageInfo(context, entities, FILENAME_C1);
        return entities;
    }

    /**
     * 读取List<ColorEntity>
     */
    public static Object getObject(Context context, String key) {
        // Stays null on any failure. openFileInput throws FileNotFoundException when key has no
        // file, and a truncated or incompatible stream makes readObject throw. Each exception is
        // caught and printed, and the null result is how the getColorC* readers decide to create
        // defaults.
        Object object = null;
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        try {
            // key is used directly as a file name in the app's private files directory.
            fin = context.openFileInput(key);
            ois = new ObjectInputStream(fin);
            object = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }


    /**
     * pageType 1 to 4 selects FILENAME_C1 to FILENAME_C4; any other value matches no case, so
     * nothing is written and no error is reported.
     */
    public static void saveColorList(Context context, List<ColorEntity> list, int pageType) {
        switch (pageType) {
            case 1:
                savePageInfo(context, list, FILENAME_C1);
                break;
            case 2:
                savePageInfo(context, list, FILENAME_C2);
                break;
            case 3:
                savePageInfo(context, list, FILENAME_C3);
                break;
            case 4:
                savePageInfo(context, list, FILENAME_C4);
                break;
        }
    }

    /**
     * Writes objects under key with Java serialization. objects and everything it references must
     * be Serializable, or writeObject throws NotSerializableException. That exception is caught
     * and printed, and it can leave a partly written file that getObject later reads as null.
     */
    public static void savePageInfo(Context mContext, Object objects, String key) {
        //存储
        FileOutputStream fOut = null;
        ObjectOutputStream oos = null;
        try {
            // An existing file is truncated and rewritten, not appended to, and only this app can
            // read it.
            fOut = mContext.openFileOutput(key, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fOut);
            // Writes the whole object graph reachable from objects, so each ColorEntity and its
            // color list go into the file together.
            oos.writeObject(objects);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
