/*
 * Application subclass that keeps a static reference to itself, clears one key from the "myApp"
 * preferences on every start and sets up the shared Universal Image Loader on demand.
 * getImgLoader() initialises the loader lazily from initImgloadConf(), so callers reach it through
 * getInstance(), which returns null until onCreate() has run.
 */
package com.dalritec.hookwinmerchant;

import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {

    private static MyApplication mInstance = null;

    private ImageLoader mImgLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the first instance created in the process is stored; later onCreate calls leave the
        // field as it is.
        if (mInstance == null) mInstance = this;
        // Runs on every launch, so nothing stored under pref_temp_images outlives a process
        // restart.
        removeTempFromPref();
    }


    private void removeTempFromPref() {
        SharedPreferences sp = this.getSharedPreferences("myApp", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the key is gone before onCreate returns.
        sp.edit().remove("pref_temp_images").commit();
    }

    public ImageLoader getImgLoader() {
        if (mImgLoader == null) {
            // ImageLoader.getInstance() returns the library singleton, so this configuration
            // applies only when this method is the first to initialise it.
            mImgLoader = ImageLoader.getInstance();
            mImgLoader.init(initImgloadConf());
        }
        return mImgLoader;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    private ImageLoaderConfiguration initImgloadConf() {
        // Subdirectory img/cache inside the app's own cache storage, as resolved by StorageUtils.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "img/cache");
        DiskCache diskCache = null; // left null, the library makes its own cache with the same limits
        try {
            // LRU disk cache capped at 384000 bytes and 100 files, naming files by the URL hash
            // code; the null argument is the reserve directory. If construction throws, diskCache
            // stays null.
            diskCache = new LruDiscCache(cacheDir, null, new HashCodeFileNameGenerator(), 384000, 100);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Three download threads at lowered priority, with LIFO order so the most recently
        // requested images load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(800, 480) // max width, max height，即保存的每个缓存文件的最大长宽
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(384000)) // You can pass your own memory cache implementation/你可以通过自己的内存缓存实现
                .memoryCacheSize(384000)
                .memoryCacheSizePercentage(20)
                .memoryCache(new WeakMemoryCache())
                .diskCacheSize(384000)
                .diskCacheFileCount(100)
                .diskCache(diskCache) // 缓存路径
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(this, 10 * 1000, 30 * 1000)) // connectTimeout (10 s), readTimeout (30 s)超时时间
                .imageDecoder(new BaseImageDecoder(false))
                .writeDebugLogs()
                .build();
        return config;
    }
}
