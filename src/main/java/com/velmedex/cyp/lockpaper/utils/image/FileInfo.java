/*
 * Serializable holder for one image path, created per MediaStore row.
 */
package com.velmedex.cyp.lockpaper.utils.image;

import java.io.Serializable;

//图片文件信息
public class FileInfo implements Serializable {
    public String filePath;  //图片绝对路径
}
