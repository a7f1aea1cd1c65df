/*
 * Downloads one URI at a time to a local file on the IntentService worker thread and reports each
 * stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the caller's extras plus its own. onStartCommand, on the main thread, handles CANCEL
 * requests by matching them against the volatile sourceUri and timestamp of the current job and
 * raising the cancelled flags that the worker and its ProgressListener read. onCreate must set
 * broadcastManager before any job runs; downloadFile holds a Wi-Fi lock during the transfer and
 * delegates the transfer itself to HttpDownloader.
 */
package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; replaced for each download.
     */
    volatile ProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Source URI and TIMESTAMP extra of the job in progress, compared against CANCEL requests to
     * decide whether they apply.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {

        super(FileDownloader.class.getSimpleName());
    }

    private File downloadFile(final String sourceUri, final String targetPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {

        if (sourceUri != null && targetPath != null) {

            File target = new File(targetPath);

            // A directory target gets a file name guessed from the URI, so the download lands
            // inside that directory.
            if (target.isDirectory()) {

                final String fileName = URLUtil.guessFileName(sourceUri, null, null);

                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                target = new File(target, fileName);
            }

            // With overwrite false and the file already present, the existing file is returned
            // without any network access or broadcast.
            if (overwrite || !target.exists()) {

                WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {

                    if (lock != null) {

                        // Not reference counted, so the single release in finally frees it no
                        // matter how often it was acquired.
                        lock.setReferenceCounted(false);

                        try {
                            // acquire can throw UnsupportedOperationException; it is only logged
                            // so the download still proceeds without the lock.
                            lock.acquire();

                        } catch (UnsupportedOperationException e) {

                            e.printStackTrace();
                        }
                    }

                    final String filePath = target.getAbsolutePath();

                    final Intent intent = new Intent();

                    intent.setAction("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (sourceIntent != null) {
                        // Caller extras are copied first so FROM_URI and TO_PATH below override
                        // them with the resolved absolute path.
                        intent.putExtras(sourceIntent.getExtras());
                    }

                    intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", sourceUri);
                    intent.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field so a CANCEL or onDestroy on the main thread can set its
                    // flag mid-transfer.
                    progressListener = new ProgressListener(sourceUri, new Intent(sourceIntent));

                    HttpDownloader.download(sourceUri, target, acceptHeader, unacceptableMimeTypes, progressListener);

                    return target;

                } catch (final IOException e) {

                    e.printStackTrace();

                    // On IOException the ERROR broadcast is sent here and null is returned, so
                    // onHandleIntent sends nothing further for this job.
                    broadcastError(sourceUri, e.getMessage(), sourceIntent);

                } finally {

                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {

                return target;
            }
        }

        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {

        final Intent intent = new Intent();

        intent.setAction("com.obmeren.badshahheartless.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {

        final Intent intent = new Intent();

        intent.setAction("com.obmeren.badshahheartless.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must run before any broadcast; the service lifecycle calls onCreate before
        // onStartCommand and onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Destroying the service, including via stopSelf after a CANCEL, flags the worker and the
        // current listener so a running transfer can see the cancellation.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Cancel requests are fully handled in onStartCommand.
        if ("com.obmeren.badshahheartless.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        sourceUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");

        // A missing TIMESTAMP gives 0, which disables the staleness check in onStartCommand.
        timestamp = intent.getLongExtra("com.obmeren.badshahheartless.extra.TIMESTAMP", 0);

        final String targetPath = intent.getStringExtra("com.obmeren.badshahheartless.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.obmeren.badshahheartless.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obmeren.badshahheartless.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.obmeren.badshahheartless.extra.OVERWRITE", true);

        if (sourceUri != null && targetPath != null) {

            final File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins even if a file was returned, so the caller gets CANCELLED instead
            // of DOWNLOADED.
            if (cancelled) {

                broadcastCancelled(sourceUri, intent);

            } else if (file != null) {

                final String fromUri = sourceUri;
                final String filePath = file.getAbsolutePath();

                final Intent downloadIntent = new Intent();

                downloadIntent.setAction("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADED");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    downloadIntent.putExtras(intent.getExtras());
                }

                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", filePath);

                broadcastManager.sendBroadcast(downloadIntent);
            }
        } else {

            // A missing FROM_URI or TO_PATH yields an ERROR with no download attempted.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (action != null) {

                if (action.equals("com.obmeren.badshahheartless.FileDownloader.action.CANCEL")) {

                    final String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");

                    final long timestamp = intent.getLongExtra("com.obmeren.badshahheartless.extra.TIMESTAMP", 0);
                    // A cancel is stale only when both timestamps are non-zero and the request's
                    // is older; for example current 200 with request 150 gives false, while
                    // request 0 or 250 gives true.
                    boolean isValid = !((timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp));

                    // A null FROM_URI cancels whatever is running; an empty one never matches;
                    // otherwise it must equal the current sourceUri and not be stale.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValid)) {

                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        broadcastCancelled(sourceUri, intent);

                        stopSelf();
                    }
                }
            }
        }

        // CANCEL intents still go to super and reach the work queue, where onHandleIntent drops
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements HttpDownloader.DownloadListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent intent) {

            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getReportInterval() {

            // The larger of five percent of totalBytes and 2097152; for example totalBytes
            // 104857600 gives 5242880, while 0, before setTotalBytes is called, gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {

            // No PROGRESS broadcast goes out after cancellation; the flag is returned to
            // HttpDownloader on every call.
            if (!cancelled) {

                final Intent intent = new Intent();

                intent.setAction("com.obmeren.badshahheartless.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.intent != null) {
                    intent.putExtras(this.intent.getExtras());
                }

                intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
                intent.putExtra("com.obmeren.badshahheartless.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.obmeren.badshahheartless.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {

            // Until this is called totalBytes stays 0, which PROGRESS broadcasts then report as
            // the total.
            this.totalBytes = totalBytes;
        }
    }
}
