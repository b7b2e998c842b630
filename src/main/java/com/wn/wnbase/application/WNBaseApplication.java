/*
 * Base application class that sets up process-wide services when the app starts and carries shared
 * session state across process restarts. onCreate runs the startup sequence (cookies, caches,
 * location, network receiver, config, HTTP defaults) and then calls the onAfterInit hook, so
 * subclasses see a fully configured HTTP layer. The static AppState store is shared by every
 * caller; saveShareData and restoreShareData move it and the chat manager's state through a
 * Bundle. Subclasses override the hooks (getAppKey, getLaunchClass, isTestMode, onAccountLoaded,
 * createCookieFilter) to adapt the shared setup.
 */
package com.wn.wnbase.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MapManager;
import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioCache;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.DeviceInfo;
import com.wn.wnbase.util.SoundPlayer;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.otto.ThreadEnforcer;
import merchant.config.GlobalConfig;
import merchant.common.EmojiManager;
import merchant.common.WNDatabaseHelper;
import merchant.cookie.CookieFilter;
import merchant.data.HttpDataService;
import merchant.cookieimpl.CookieVersion;
import merchant.session.AppState;

public abstract class WNBaseApplication extends Application {

    /**
     * Set only in onCreate, so getApplication returns null before that point, while instance below
     * is set as soon as the constructor runs.
     */
    private static WNBaseApplication application;

    private static WNBaseApplication instance;

    public Handler mainHandler;
    /**
     * Stays null if opening the cache in initCaches throws, so callers must check it before use.
     */
    public AudioCache fileCache;

    public static WNBaseApplication getApplication() {
        return application;
    }

    public static WNBaseApplication getInstance() {
        return instance;
    }

    protected CookieFilter createCookieFilter() {
        return new CookieVersion();
    }

    private static GlobalConfig globalConfig;

    public static GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public WNBaseApplication() {
        super();

        instance = this;
    }

    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Lazily created by getShareDataStore, or replaced wholesale by restoreShareData; static, so
     * it outlives activities but not the process.
     */
    private static AppState shareDataStore;

    public static AppState getShareDataStore() {
        if (shareDataStore == null)
            shareDataStore = new AppState();

        return shareDataStore;
    }

    public void saveShareData(Bundle out) {
        // Nothing is written while the store has never been created, so a Bundle saved that early
        // restores nothing.
        if (out != null && shareDataStore != null) {
            out.putSerializable("shared_data_store_key", shareDataStore);

            Log.d("WNBaseApplication", "save share data store");

            if (shareDataStore.getEntity() != null) {
                Log.d("WNBaseApplication", "save share data store entity " + shareDataStore.getEntity().getEntity_name());
            }

            XMPPChatManager mgr = XMPPChatManager.getInstance();
            // Chat state goes into the same Bundle, so restoreShareData can bring both back
            // together.
            mgr.saveState(out);
        }

    }

    public void restoreShareData(Bundle in) {
        if (in == null) {
            Log.d("WNBaseApplication", "restore share bundle is null ");
            return;
        }

        // An already-initialized store is kept, so a stale Bundle never overwrites live session
        // data.
        if (shareDataStore != null && shareDataStore.isInitialized()) {
            Log.d("WNBaseApplication", "not need restore share bundle ");
            return;
        }

        if (in.containsKey("shared_data_store_key")) {

            shareDataStore = (AppState) in
                    .getSerializable("shared_data_store_key");

            if (shareDataStore.getEntity() != null) {
                Log.d("WNBaseApplication", "restore share data store entity " + shareDataStore.getEntity().getEntity_name());
            }

            XMPPChatManager chmgr = XMPPChatManager.getInstance();
            chmgr.restoreState(in);

            // Managers are rebuilt only after a real restore; if the Bundle lacks the key, this
            // method does nothing.
            initManagers();
        }

    }

    protected void onAfterInit() {
    }

    public String getAppKey() {
        return "";
    }

    public Class getLaunchClass(){
        return null;
    }

    /**
     * Order matters: the HTTP service is initialized before its cookie filter and default headers
     * are set, and onAfterInit runs only after all of that.
     */
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this.getApplicationContext());
        EmojiManager.getInstance().loadEmojis(this);
        mainHandler = new Handler();
        application = this;
        DateTimeUtils.setTimeZones("USE_LOCAL", "USE_LOCAL");

        initCookies();
        initCaches();
        SoundPlayer.getInstance();
        registerReceiver(NetworkManager.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Static, so the config is built once per process even if onCreate ran again.
        if (globalConfig == null) {
            globalConfig = new GlobalConfig(ThreadEnforcer.MAIN);
        }

        HttpDataService.init(this);
        // Subclasses can override createCookieFilter to supply a different cookie filter.
        HttpDataService.setCookieFilter(createCookieFilter());

        Map<String, String> defaultHeaders = new HashMap<String, String>();
        // Every request made through HttpDataService carries this device-specific User-Agent
        // unless a call overrides it.
        defaultHeaders.put("User-Agent", DeviceInfo.getUserAgent(this));
        HttpDataService.setDefaultHeaders(defaultHeaders);

        onAfterInit();
        AppInitializer.init(this);


    }

    private void initCookies() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Installs a process-wide cookie store that accepts cookies from any host.
        CookieHandler.setDefault(cookieManager);
    }

    private void initCaches() {
        //init extra cache
        final int appVersion = 1;
        // 1024 * 1024 * 1 = 1,048,576 bytes, a 1 MB limit for the file cache.
        final long maxSize = 1024 * 1024 * 1;
        File cacheDir = StorageUtil.getCacheDirectory(this, "wn_file_cache");
        try {
            fileCache = AudioCache.open(cacheDir, appVersion, maxSize);
        } catch (Exception e) {
            // the file cache stays unavailable
        }

        LocationHelper.getInstance().start(this);


        ImageLoaderConfiguration config = null;
        cacheDir = StorageUtil.getCacheDirectory(this, "image");
        // With a cache directory the loader gets an explicit 50 MB, 100-file MD5-named disk cache;
        // without one, no disk cache is configured and the loader keeps only one size of each
        // image in memory.
        if (cacheDir != null) {
            DisplayImageOptions options =
                    new DisplayImageOptions.Builder().cacheInMemory(true)
                            .cacheOnDisk(true).build();

            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getInstance())
                    .diskCacheExtraOptions(480, 800, null)
                    .threadPoolSize(3)
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSizePercentage(13)
                    .diskCache(createImageDiskCache(cacheDir))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100).diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(options)
                    .imageDownloader(com.wn.wnbase.util.ServiceHosts.imageDownloader(getInstance()));

            config = builder.build();
        } else {
            DisplayImageOptions options =
                    new DisplayImageOptions.Builder().cacheInMemory(true)
                            .cacheOnDisk(true).build();

            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getInstance())
                    .diskCacheExtraOptions(480, 800, null).threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSizePercentage(13)
                    .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(options)
                    .imageDownloader(com.wn.wnbase.util.ServiceHosts.imageDownloader(getInstance()));

            config = builder.build();
        }

        ImageLoader.getInstance().init(config);
    }

    /**
     * 50L * 1024 * 1024 = 52,428,800 bytes, capped at 100 files.
     */
    private static DiskCache createImageDiskCache(File cacheDir) {
        try {
            return new LruDiskCache(cacheDir, null, new Md5FileNameGenerator(), 50L * 1024 * 1024, 100);
        } catch (IOException e) {
            // null lets the library create its default size-limited disk cache
            return null;
        }
    }

    public boolean isTestMode() {
        return false;
    }

    /** True in the user app; the merchant app's key is "wnentity". */
    public boolean isUserApp() {
        return !"wnentity".equalsIgnoreCase(getAppKey());
    }

    public void onAccountLoaded() {

    }

    public void initManagers() {
        WNDatabaseHelper.getInstance();
        PublicMessageManager.getInstance();
        MapManager.getInstance().init();

    }

    @Override
    public void onTerminate() {

        // Failures while stopping location are swallowed so that super.onTerminate still runs.
        try {
            LocationHelper.getInstance().stopLocation();
        } catch (Exception e) {

        }
        super.onTerminate();
    }

    /**
     * Drops cached HTTP data so nothing from the previous account is served after logout.
     */
    public void onLoggedOut() {
        HttpDataManager.clearCache();
    }

}
