package com.syvolin.base.util;

/** The cloud image lists name the encrypted picture loader so. */
public class ImageDownloaderOKhttp extends ImageLoader {
}
