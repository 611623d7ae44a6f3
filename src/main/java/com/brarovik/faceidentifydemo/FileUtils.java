/*
 * Creates facedata/config under the app's files directory, parents included; when it already
 * exists nothing changes.
 */
package com.brarovik.faceidentifydemo;

import android.content.Context;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtils
{
    /**
     * 创建人脸引擎的数据目录 files/facedata/config/，CreateIns 从这里读取配置
     */
    public void createDataFolder(Context context)
    {
        new File(context.getFilesDir(), "facedata" + File.separator + "config").mkdirs();
    }
}
