/*
 * Serializable folder of images holding its path, name, cover file and all the files it contains.
 */
package com.velmedex.cyp.lockpaper.utils.image;

import java.io.Serializable;
import java.util.List;

//图片集合信息
public class ImageSet implements Serializable {
    public String path;  //文件绝对路径
    public String name;  //文件名
    public FileInfo cover;  //文件里的第一张图片
    public List<FileInfo> imageItems;   //该文件夹下所有图片

    /**
     * Two sets are equal when path and name match ignoring case; a non-ImageSet argument fails the
     * cast, prints the trace and falls back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ImageSet other = (ImageSet) o;
            return this.path.equalsIgnoreCase(other.path)
                    && this.name.equalsIgnoreCase(other.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
