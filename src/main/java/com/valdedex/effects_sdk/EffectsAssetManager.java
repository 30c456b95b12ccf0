package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages downloading and file layout for Effects assets.
 * Process-wide singleton that queues pack asset files with DownloadManager and tracks them by
 * download id until they complete.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class EffectsAssetManager {

    /*
     * The base external storage directory, for caching assets
     */
    public static String EXTERNAL_FILTER_DIR = Environment.getExternalStorageDirectory() + "/" + ".r1sdk";
    /**
     * Asset files for each pack live under this directory, in a subfolder per app token and then
     * per pack id.
     */
    public static String EXTERNAL_FILTER_ASSETS_DIR = EXTERNAL_FILTER_DIR + "/" + "assets";

    private static final String SDK_VERSION = "1.0";

    /**
     * Instance field, so it is created once with the singleton.
     */
    R1Logger logger = new R1Logger("EffectAssetManager");
    private static EffectsAssetManager sInstance;
    /**
     * Synchronized so that concurrent first calls build only one instance, and so only one
     * download-complete receiver is registered.
     */
    public synchronized static EffectsAssetManager getInstance() {
        if ( null == sInstance ) {
            sInstance = new EffectsAssetManager();
        }
        return sInstance;
    }

    /**
     * Field initializers run before the constructor body, so the SDK manager and its
     * ApplicationContext must exist before the first getInstance call.
     */
    private DownloadManager mDm = (DownloadManager)R1PhotoEffectsSDK.getManager().ApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Maps a DownloadManager download id to the pack and URI it fetches. An entry stays here until
     * its completion broadcast arrives, so an empty map means nothing is in flight.
     * It is concurrent because entries are added from worker threads and removed in the
     * broadcast receiver.
     */
    private ConcurrentHashMap<Long, QueuedDownload> mDownloads;
    /** Packs with a file that failed since their downloads began; read on the main thread only. */
    private Set<Pack> mFailedPacks = new HashSet<Pack>();

    /**
     * Two queued downloads are equal when their asset URIs match, whatever pack they belong to.
     * containsValue relies on this to skip a duplicate enqueue.
     */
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
        public boolean equals(Object other) {
            if ( ! (other instanceof QueuedDownload) ) return false;
            QueuedDownload otherQd = (QueuedDownload)other;
            return this.assetUri.equals(otherQd.assetUri);
        }
    }

    /**
     * Linear scan over every in-flight download, used to tell whether the finished download was
     * the last one for its pack.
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

    private EffectsAssetManager() {
        BroadcastReceiver receiver = new AssetDownloadCompleteReceiver();
        // The receiver is registered on the application context and never unregistered, so it
        // lives as long as the process.
        R1PhotoEffectsSDK.getManager().ApplicationContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mDownloads = new ConcurrentHashMap<Long, QueuedDownload>();
    }

    /**
     * True from the first enqueue until the last completion broadcast, across all packs.
     */
    public boolean isDownloadInProgress() {
        return !mDownloads.isEmpty();
    }

    /**
     * DownloadManager broadcasts completion for success and failure alike. The status is checked,
     * so a failed asset leaves its pack incomplete, to be queued again later.
     */
    protected class AssetDownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads this class did not enqueue, or a missing extra (-1), find no entry and are
            // ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            QueuedDownload finishedDownload;
            // Waits for download() to store an id that the download manager has just handed out.
            synchronized (mDownloads) {
                finishedDownload = mDownloads.get(downloadId);
            }
            if (null != finishedDownload) {
                // remove it from the download queue
                mDownloads.remove(downloadId);
                Cursor status = mDm.query(new DownloadManager.Query().setFilterById(downloadId));
                if (!status.moveToFirst() || status.getInt(status.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        != DownloadManager.STATUS_SUCCESSFUL) {
                    mFailedPacks.add(finishedDownload.pack);
                }
                status.close();

                // The pack is marked complete only when its last pending file finishes, and none
                // failed. Earlier completions just drop their own entry.
                boolean lastOfPack = !packExistsInDownloads(finishedDownload.pack);
                if (lastOfPack && mFailedPacks.remove(finishedDownload.pack)) {
                    finishedDownload.pack.isPackDownloading = false;
                } else if (lastOfPack) {
                    // The pack is only marked complete once no other download for it is still
                    // queued. Thumbnail-only packs are marked complete too.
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
    }

    /**
     * Walks every pack type in the manifest. Packs that are auto-download, already fetched, or
     * already have assets get their full assets. Every other pack gets only its thumbnail.
     */
    protected void queueAssetDownloads() {

        // Packs that are auto-download, fetched or already complete get their full assets. All
        // other packs fetch only their thumbnail. When nothing had to be queued, the pack is
        // treated as complete.
        for ( String type : Pack.ALL_PACK_TYPES ) {
            for (Pack pack : ManifestManager.getInstance().getPacksByType(type)) {
                if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
                    downloadIfNecessary(pack);
                } else {
                    // packs that aren't auto downloaded only get their thumbnail queued
                    boolean downloadNeeded = null != pack.thumb && downloadIfNecessary(pack, Uri.parse(pack.thumb));
                    if ( ! downloadNeeded ) {
                        pack.assetsDownloaded = true;
                        ManifestManager.getInstance().storeManifestInSharedPrefs();

                        final Pack pack1 = pack;
                        R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() { public void run(){
                            BusProvider.getInstance().post(new Events.PackDownloaded(pack1.product_id));
                        }});

                    }
                }
            }
        }
    }

    /**
     * Does nothing while any download is in flight, so a second call during downloads is dropped
     * rather than queued. The lock only guards against other code synchronizing on the same list.
     * The loop runs on the dispatcher thread.
     */
    protected void queuePackDownloads(final List<Pack> packs) {
        synchronized(packs) {
            if (!isDownloadInProgress()) {

                Runnable r = new Runnable() {
                    public void run() {
                        for (Pack pack : packs) {
                            if (pack.auto_download || pack.downloaded || pack.assetsDownloaded) {
                                downloadIfNecessary(pack);
                            } else {
                                // packs that aren't auto downloaded only get their thumbnail queued
                                boolean downloadNeeded = null != pack.thumb && downloadIfNecessary(pack, Uri.parse(pack.thumb));
                                if ( ! downloadNeeded ) {
                                    pack.assetsDownloaded = true;
                                    ManifestManager.getInstance().storeManifestInSharedPrefs();

                                    final Pack pack1 = pack;
                                    R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() { public void run(){
                                        BusProvider.getInstance().post(new Events.PackDownloaded(pack1.product_id));
                                    }});

                                }
                            }
                        }
                    }
                };

                logger.info("Start downloading the assets as no download in progress");
                // The downloads are enqueued on the dispatcher thread, and PackDownloaded events
                // are pushed back to the main thread.
                R1ThreadManager.getInstance().runOnDispatcher(r);
            } else {
                logger.error("Already Downloading the assets. Dont download again");
            }
        }

    }

    /**
     * Fetches the full pack description, then queues its assets. Paid packs with a purchase POST
     * the purchase JSON plus price to the receipts endpoint. All other packs use a GET. A request
     * error clears isPackDownloading, so the pack can be fetched again.
     */
    protected void downloadPack(final Pack pack) {
        R1Net r1net = R1Net.getInstance();
        HashMap<String, String> userParams = new HashMap<String, String>();
        userParams.put("sdk_version", SDK_VERSION);
        userParams.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
        userParams.put("manifest_id", ManifestManager.getInstance().getManifest().id);

        // Set before the request. download() uses it to replace existing files, and the receiver
        // uses it to finish the pack.
        pack.isPackDownloading = true;

        int requestType = Request.Method.GET;
        String path = null;
        JSONObject postData = null;
        if (pack.paid && (pack.purchase!=null)) {
            requestType = Request.Method.POST;
            path = String.format("packs/%s/receipts", pack.product_id);
            try {
                // post the original purchase data together with the pack price
                postData = new JSONObject( pack.purchase.getOriginalJson() );
                // If the purchase JSON fails to parse, postData stays null and the POST is sent
                // with no body.
                postData.put("price", pack.price);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else {
            path = String.format("packs/%s.json", pack.product_id);
        }
        String packUrl = r1net.getUrl(path, userParams);
        R1Net.getInstance().getQueue().add(new JsonObjectRequest(requestType, packUrl, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Pack fullPack = ManifestManager.getInstance().packFromJSON(response);
                pack.mergePacks(fullPack);
                // downloaded is set and assetsDownloaded is cleared so that downloadIfNecessary
                // below does not skip the merged items.
                pack.downloaded = true;
                pack.assetsDownloaded = false;
                ManifestManager.getInstance().storeManifestInSharedPrefs();
                final String assetBaseDirName = String.format("%s/%s/%s", EXTERNAL_FILTER_ASSETS_DIR, R1PhotoEffectsSDK.getManager().getAppToken(), pack.product_id);
                createEmptyfile(assetBaseDirName);
                // False means every file already exists, so downloadIfNecessary has announced
                // completion instead of the receiver.
                if ( ! downloadIfNecessary(pack) ) {
                    pack.assetsDownloaded = true;
                    pack.isPackDownloading = false;
                    ManifestManager.getInstance().storeManifestInSharedPrefs();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pack.isPackDownloading = false;
            }
        }));
    }

    public File getAssetBaseDir(Pack pack) {
        return getAssetBaseDir(pack.product_id);
    }

    /**
     * Creates the directory on demand. A failed mkdirs is not detected.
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
        // Named after the last URI path segment plus ".noindex". Two assets of one pack whose
        // paths end in the same segment map to the same file. A URI with no path segments throws.
        String targetFilename = pathSegs.get(pathSegs.size() - 1) + ".noindex";

        return new File(baseDir, targetFilename);
    }

    public File assetFileFromUri(String packId, Uri assetUri) {
        File baseDir = getAssetBaseDir(packId);

        List<String> pathSegs = assetUri.getPathSegments();
        String targetFilename = pathSegs.get(pathSegs.size() - 1) + ".noindex";

        return new File(baseDir, targetFilename);
    }

    /*
        Download everything necessary for pack.
     */
    /**
     * Returns true if at least one asset is pending. When nothing needs fetching, the pack is
     * marked complete and PackDownloaded is posted on the main thread.
     */
    protected boolean downloadIfNecessary(Pack pack) {
        // A pack that is already complete returns false here, and no event is posted again.
        if (pack.assetsDownloaded) return false;
        boolean downloadsEnqueued = false;
        for (Item item : pack.items) {
            for (String assetUrl : item.assets) {
                if (downloadIfNecessary(pack, Uri.parse(assetUrl))) downloadsEnqueued = true;
            }
            if (null != item.url && downloadIfNecessary(pack, Uri.parse(item.url)) ) {
                downloadsEnqueued = true;
            }
            if ( null != item.thumb && downloadIfNecessary(pack, Uri.parse(item.thumb)) ) {
                downloadsEnqueued = true;
            }
            if ( null != item.font_file && downloadIfNecessary(pack, Uri.parse(item.font_file)) ) {
                downloadsEnqueued = true;
            }
            if (item.slices != null) {
                for (Item.BorderSlices slice : item.slices) {
                    if (downloadIfNecessary(pack, Uri.parse(slice.url))) {
                        downloadsEnqueued = true;
                    }
                }
            }
        }
        if (null != pack.thumb) {
            if ( downloadIfNecessary(pack, Uri.parse(pack.thumb)) ) {
                downloadsEnqueued = true;
            }
        }

        // if we're not downloading anything, we should fire off the downloaded event
        if ( ! downloadsEnqueued ) {
            pack.assetsDownloaded = true;
            ManifestManager.getInstance().storeManifestInSharedPrefs();

            R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                public void run() {
                    BusProvider.getInstance().post(new Events.PackDownloaded(pack.product_id));
                }
            });

        }

        return downloadsEnqueued;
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
    protected boolean downloadIfNecessary(Pack pack, Uri assetUri) {
        if (pack.assetsDownloaded) return false;
        return download(pack, assetUri);
    }

    /**
     * Queues one file unless it is already pending or already present with a non-zero length.
     * Returns whether a download of it is pending.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean download(final Pack pack, final Uri assetUri) {
        boolean needsDownload = false;
        File targetFile = assetFileFromUri(pack, assetUri);

        final QueuedDownload qd = new QueuedDownload(pack, assetUri);
        if (mDownloads.containsValue(qd)) return true;

        // While the pack is being refreshed, existing files are deleted so they are downloaded
        // again.
        if (pack.isPackDownloading && targetFile.exists()) {
            targetFile.delete();
        }

        // Download it.
        if (!targetFile.exists() || targetFile.length() <= 0) {
            DownloadManager.Request req = new DownloadManager.Request(assetUri);
            req.setMimeType("application/octet-stream");
            // setNotificationVisibility exists only from API 11, so older devices fall back to the
            // older notification call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            } else {
                req.setShowRunningNotification(false);
            }
            req.setVisibleInDownloadsUi(false);
            req.setDestinationUri(Uri.fromFile(targetFile));
            // The entry is stored under the receiver's lock, so a completion broadcast that
            // arrives before put waits for it.
            synchronized (mDownloads) {
                long downloadId = mDm.enqueue(req);
                mDownloads.put(downloadId, qd);
            }
            needsDownload = true;
        }
        return needsDownload;
    }
}
