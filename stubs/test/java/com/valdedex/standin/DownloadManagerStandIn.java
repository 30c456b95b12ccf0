// Stand-in for Android's DownloadManager system service: a Robolectric shadow that really fetches
// each enqueued request's URI into its file: destination, then broadcasts ACTION_DOWNLOAD_COMPLETE.
package com.valdedex.standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps Robolectric's request bookkeeping; each download runs on its own background thread and the
 * completion (success or failure, as on a device) is broadcast on the main looper through the
 * application context, with the download id in EXTRA_DOWNLOAD_ID.
 */
@Implements(DownloadManager.class)
public class DownloadManagerStandIn extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest req = Shadow.extract(request);
        final Context app = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File dest = new File(req.getDestination().getPath());
            // Headers from addRequestHeader are not sent here, though DownloadManager sends them.
            try (InputStream in = new URL(req.getUri().toString()).openStream()) {
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                dest.delete();
                req.setStatus(DownloadManager.STATUS_FAILED);
            }
            main.post(() -> app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }, "DownloadManagerStandIn").start();
        return id;
    }
}
