package android.app.wallpaper

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its methods; android-all 15
 * (SDK 35) lacks it, so WallpaperManager failed to load. This empty class lets the shadow load.
 */
class WallpaperDescription
