/*
 * Callback that receives the list of image sets once loading finishes.
 */
package com.velmedex.cyp.lockpaper.utils.image;

import java.util.List;

public interface OnImagesLoadedListener {
    void onImagesLoaded (List<ImageSet> imagesSet);
}
