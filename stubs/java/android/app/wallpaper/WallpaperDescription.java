package android.app.wallpaper;

/**
 * Stand-in for a class of the Android host that Robolectric 4.18.1's WallpaperManager shadow
 * names but the SDK 35 android-all jar lacks; without it WallpaperManager cannot be had in tests.
 */
public final class WallpaperDescription {
}
