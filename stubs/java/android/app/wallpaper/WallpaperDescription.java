package android.app.wallpaper;

/**
 * Placeholder for a platform class that android-all 15 lacks and Robolectric 4.18.1's
 * ShadowWallpaperManager names in its signatures: without it, WallpaperManager fails to load.
 */
public final class WallpaperDescription {
}
