/*
 * Holds the shared folder path where downloaded share images are saved as JPEG files.
 */
package com.pelneno.mglfc;

import android.os.Environment;

import java.io.File;

public class Constant {
    //缓存文件夹路径
    public static final String DEFAULT_CACHE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mglfc" + File.separator + "cache";
}
