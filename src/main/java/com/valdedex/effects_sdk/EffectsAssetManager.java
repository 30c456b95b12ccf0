package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that queues pack asset files with DownloadManager and tracks them by
 * download id until they complete.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class EffectsAssetManager {
    public static String EXTERNAL_FILTER_DIR = Environment.getExternalStorageDirectory() + "/.r1sdk";
    public static String EXTERNAL_FILTER_ASSETS_DIR = EXTERNAL_FILTER_DIR + "/assets";
    private DownloadManager mDm;

    private static final  String SDK_VERSION = "1.0";
    R1Logger    logger = new R1Logger("EffectAssetManager");


    /**
     * Maps a DownloadManager id to its asset. The map is empty exactly when no download is
     * pending. It is concurrent because entries are added from worker threads and removed in the
     * broadcast receiver.
     */
    private ConcurrentHashMap<Long,QueuedDownload> mDownloads;
    private static EffectsAssetManager sInstance;

    public static synchronized EffectsAssetManager getInstance(){
        if(null == sInstance){
            sInstance = new EffectsAssetManager();
        }

        return sInstance;
    }

    private class QueuedDownload {
        Pack pack;
        Uri assetUri;

        protected QueuedDownload(Pack pack, Uri assetUri) {
            this.pack = pack;
            this.assetUri = assetUri;
        }

        @Override
        public String toString() {
            return String.format("%s complete, %s", assetUri, pack);
        }

        /**
         * Two queued downloads are equal when their asset URIs match, whatever the pack. The
         * duplicate check in download() relies on this.
         */
        @Override
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean equals(Object o) {
            if (!(o instanceof QueuedDownload)){
                return false;
            }

            QueuedDownload otherQd = (QueuedDownload)o;

            return assetUri.equals(otherQd.assetUri);
        }
    }

    /**
     * Linear scan over pending downloads. It tells whether this pack still has files outstanding.
     */
    private boolean packExistsInDownloads(Pack pack) {
        Set<Map.Entry<Long, QueuedDownload>> entries = mDownloads.entrySet();
        for (Map.Entry<Long, QueuedDownload> download : entries) {
            if (download.getValue().pack.equals(pack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the completion receiver against the application context, so it lives as long as
     * the singleton.
     */
    private EffectsAssetManager() {
        mDm = (DownloadManager)R1PhotoEffectsSDK.getManager().ApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
        R1PhotoEffectsSDK.getManager().ApplicationContext.registerReceiver(new AssetDownloadCompleteReceiver(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE) );
        mDownloads = new ConcurrentHashMap<Long, QueuedDownload>();
    }

    public boolean isDownloadInProgress() {
        return !mDownloads.isEmpty();
    }

    protected class AssetDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completions for downloads not queued here, or with no id (-1), find nothing in the
            // map and are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            QueuedDownload finishedDownload = mDownloads.get(id);
            if (null != finishedDownload) {
                mDownloads.remove(id);
                // The pack is marked complete only when its last pending file finishes. Earlier
                // completions just drop their own entry.
                if (!packExistsInDownloads(finishedDownload.pack)) {
                    finishedDownload.pack.assetsDownloaded = true;
                    finishedDownload.pack.isPackDownloading = false;
                    ManifestManager.getInstance().storeManifestInSharedPrefs();
                    BusProvider.getInstance().post(new Events.PackDownloaded(finishedDownload.pack.product_id));

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // Announce the whole assets directory as mounted so the media scanner rescans it.
                        R1PhotoEffectsSDK.getManager().ApplicationContext.sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                        Uri.parse("file://" + EXTERNAL_FILTER_ASSETS_DIR)));
                    }
                }
                 // Runs when files of the pack are still pending, because isPackDownloading stays
                 // true until the last one finishes.
                 if (finishedDownload.pack.isPackDownloading &&
                         Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    R1PhotoEffectsSDK.getManager().ApplicationContext.sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                    Uri.parse("file://" + EXTERNAL_FILTER_ASSETS_DIR)));
                }
            }
        }
    }

    /**
     * Creates a .nomedia marker in the directory. Failure is only logged. The directory must
     * already exist or the file cannot be created.
     */
    public void createEmptyfile(String path) {
        //create a .nomedia file inside the given directory
        File  f = new File(path, ".nomedia");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (f.exists()) {
            //Its created
        }
    }

    protected void queueAssetDownloads() {

        // Packs that are auto-download, fetched or already complete get their full assets. All
        // other packs fetch only their thumbnail. When nothing had to be queued, the pack is
        // treated as complete.
        for (final String type : Pack.getPacks()) {
            for (final Pack pack : ManifestManager.getInstance().getPacksByType(type)) {
                if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
                    downloadIfNecessary(pack);
                } else {
                    if (!downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
                        pack.assetsDownloaded = true;
                        ManifestManager.getInstance().storeManifestInSharedPrefs();
                        R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely while any download is pending, so a second call during a download does
     * nothing. The loop runs on the dispatcher thread.
     */
    protected void queuePackDownloads(List<Pack> packs) {
        synchronized (packs){
            if (!isDownloadInProgress()) {
                final List<Pack> packsToDownload = packs;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        for (final Pack pack : packsToDownload) {
                            if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
                                downloadIfNecessary(pack);
                            } else {
                                if (!downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
                                    pack.assetsDownloaded = true;
                                    ManifestManager.getInstance().storeManifestInSharedPrefs();
                                    R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
                                        }
                                    });
                                }
                            }
                        }
                    }
                };

                logger.info("Start downloading the assets as no download in progress");
                R1ThreadManager.getInstance().runOnDispatcher(r);
            } else {
                logger.error("Already Downloading the assets. Dont download again");
            }
        }
    }


    /**
     * Fetches the full pack description, then queues its assets. Paid packs with a purchase POST
     * the purchase JSON plus price to the receipts endpoint. All other packs use a GET. A request
     * error has no listener, so isPackDownloading stays true.
     */
    protected void downloadPack(final Pack pack) {
        R1Net                   r1net = R1Net.getInstance();
        HashMap<String, String> userParams = new HashMap<String, String>();
        JSONObject              postData = null;
        int                     method = Request.Method.GET;

        userParams.put("sdk_version",SDK_VERSION);
        userParams.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
        userParams.put("manifest_id", ManifestManager.getInstance().getManifest().id);

        // Set before the request. download() uses it to replace existing files, and the receiver
        // uses it to finish the pack.
        pack.isPackDownloading = true;

        String path;
        if (pack.paid && pack.purchase != null) {
            method = Request.Method.POST;
            path = String.format("packs/%s/receipts", pack.product_id);
            try {
                postData = new JSONObject(pack.purchase.getOriginalJson());
                postData.put("price", pack.price);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            path = String.format("packs/%s.json", pack.product_id);
        }

        final String packUrl = r1net.getUrl(path,userParams);

        r1net.getQueue().add(new JsonObjectRequest(method, packUrl, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Pack p = ManifestManager.getInstance().packFromJSON(response);

                pack.mergePacks(p);
                pack.downloaded = true;
                // Cleared so downloadIfNecessary below does not return early for a pack that has
                // just been refreshed.
                pack.assetsDownloaded = false;
                ManifestManager.getInstance().storeManifestInSharedPrefs();
                final String assetBaseDirName = String.format("%s/%s/%s", EXTERNAL_FILTER_ASSETS_DIR, R1PhotoEffectsSDK.getManager().getAppToken(), pack.product_id);
                createEmptyfile(assetBaseDirName);
                // False means every file already exists or is queued, so completion is announced
                // here instead of by the receiver.
                if (!downloadIfNecessary(pack)) {
                    pack.assetsDownloaded = true;
                    pack.isPackDownloading = false;
                    ManifestManager.getInstance().storeManifestInSharedPrefs();
                    BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
                }
            }
        }, null));

    }


    public File getAssetBaseDir(Pack pack) {
        return getAssetBaseDir(pack.product_id);
    }

    /**
     * The path is assets/<app token>/<pack id>. The directory and its .nomedia marker are created
     * on first use.
     */
    public File getAssetBaseDir(String packId) {
        String assetBaseDirName = String.format("%s/%s/%s", EXTERNAL_FILTER_ASSETS_DIR, R1PhotoEffectsSDK.getManager().getAppToken(), packId);
        File baseDir = new File(assetBaseDirName);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
            //create a .nomedia file inside the new directory
            createEmptyfile(assetBaseDirName);
        }
        return baseDir;
    }

    /**
     * The local name is the URI's last path segment plus ".noindex". For example,
     * .../stickers/cat.png becomes cat.png.noindex. A URI with no path segments would throw.
     */
    public File assetFileFromUri(Pack pack, Uri assetUri) {
        File baseDir = getAssetBaseDir(pack);
        List<String> pathSegs = assetUri.getPathSegments();
        String targetFilename = pathSegs.get(pathSegs.size()-1) + ".noindex";
        return new File(baseDir, targetFilename);
    }

    public File assetFileFromUri(String packId, Uri assetUri) {
        File baseDir = getAssetBaseDir(packId);
        List<String> pathSegs = assetUri.getPathSegments();
        String targetFilename = pathSegs.get(pathSegs.size()-1) + ".noindex";
        return new File(baseDir, targetFilename);
    }

    /*
        Download everything necessary for pack.
     */
    protected boolean downloadIfNecessary(Pack pack) {
        // Returns true if at least one file was queued. When none was, the pack is marked complete
        // and the event is posted on the main thread.
        boolean downloadNecessary = false;
        if (pack.assetsDownloaded) {
            return false;
        }
        for (Item item : pack.items) {
            for (String assetUrl : item.assets) {
                if (downloadIfNecessary(pack, Uri.parse(assetUrl))) {
                    downloadNecessary = true;
                }
            }

            if (item.url != null) {
                if (downloadIfNecessary(pack, Uri.parse(item.url))) {
                    downloadNecessary = true;
                }
            }

            if (item.thumb != null) {
                if (downloadIfNecessary(pack, Uri.parse(item.thumb))) {
                    downloadNecessary = true;
                }
            }

            if (item.font_file != null) {
                if (downloadIfNecessary(pack, Uri.parse(item.font_file))) {
                    downloadNecessary = true;
                }
            }
            if (item.slices != null) {
                for (Item.BorderSlices slice : item.slices) {
                    if (downloadIfNecessary(pack, Uri.parse(slice.url))) {
                        downloadNecessary = true;
                    }
                }
            }
        }
        if (pack.thumb != null) {
            if (downloadIfNecessary(pack, Uri.parse(pack.thumb))) {
                downloadNecessary = true;
            }
        }
        if (!downloadNecessary) {
            pack.assetsDownloaded = true;
            ManifestManager.getInstance().storeManifestInSharedPrefs();
            R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
                }
            });
        }
        return downloadNecessary;
    }

    /*
        Download everything necessary for a list of items
     */
    protected void downloadIfNecessary(List<Item> items) {
        for (Item item : items) {
            for (String assetUrl : item.assets) {
                downloadIfNecessary(item.pack, Uri.parse(assetUrl));
            }

            if (item.url != null) {
                downloadIfNecessary(item.pack, Uri.parse(item.url));
            }

            if (item.thumb != null) {
                downloadIfNecessary(item.pack, Uri.parse(item.thumb));
            }

            if (item.font_file != null) {
                downloadIfNecessary(item.pack, Uri.parse(item.font_file));
            }
        }
    }

    /*
        Download a single asset unless the pack's assets are already downloaded
     */
    protected boolean downloadIfNecessary(Pack pack, final Uri assetUri) {
        if (pack.assetsDownloaded) {
            return false;
        }
        return download(pack, assetUri);
    }

    /**
     * Queues one file unless it is already pending or already present with a non-zero length.
     * Returns whether a new download was enqueued.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean download(final Pack pack, final Uri assetUri) {
        boolean needsDownload = false;
        File targetFile = assetFileFromUri(pack, assetUri);
        QueuedDownload qd = new EffectsAssetManager.QueuedDownload(pack, assetUri);

        if (mDownloads.containsValue(qd)) {
            return false;
        }

        // While the pack is being refreshed, existing files are deleted so they are downloaded
        // again.
        if (pack.isPackDownloading && targetFile.exists()) {
            targetFile.delete();
        }

        if (!targetFile.exists() || targetFile.length() <= 0) {
            DownloadManager.Request req = new DownloadManager.Request(assetUri);


            req.setMimeType("application/octet-stream");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            } else {
                req.setShowRunningNotification(false);
            }

            req.setVisibleInDownloadsUi(false);
            req.setDestinationUri(Uri.fromFile(targetFile));
            long id = mDm.enqueue(req);

            mDownloads.put(id,qd);
            needsDownload = true;
        }
        return needsDownload;
    }
}
