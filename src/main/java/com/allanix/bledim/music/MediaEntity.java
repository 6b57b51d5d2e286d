/*
 * Serializable record for one audio file; the music dialog's scan fills only display_name and
 * path, leaving the other fields at their defaults.
 */
package com.allanix.bledim.music;

import java.io.Serializable;

/**
 * @describe 音频文件的实体类
 */

public class MediaEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String display_name;
    public String artist;
    public String singer;
    public String albums;
    public long size;
    public String path;//音频文件的路径
    public int duration;//时长

}
