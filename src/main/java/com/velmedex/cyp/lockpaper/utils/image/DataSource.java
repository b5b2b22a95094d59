/*
 * Contract for a source that hands grouped media items to a load listener.
 */
package com.velmedex.cyp.lockpaper.utils.image;

public interface DataSource {
    void provideMediaItems(OnImagesLoadedListener loadedListener);
}
