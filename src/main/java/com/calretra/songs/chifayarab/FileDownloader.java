/*
 * Runs queued download requests one at a time on a background worker thread and reports each one
 * through local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the
 * target file, holds a wifi lock and hands the transfer to Downloader.download with a
 * ProgressListener that sends progress events. Cancel intents are handled in onStartCommand on the
 * main thread, which is why the current URL, its timestamp and the cancel flags are volatile
 * fields shared by both threads. Each broadcast first copies the request's extras and then sets
 * its own FROM_URI and related extras.
 */
package com.calretra.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service class which downloads the specified URL to the supplied path on a background thread.
 * <p>
 * Broadcasts the following events:<br/>
 * {@link #BROADCAST_DOWNLOADING}<br/>
 * {@link #BROADCAST_PROGRESS}<br/>
 * {@link #BROADCAST_DOWNLOADED}<br/>
 * {@link #BROADCAST_CANCELLED}<br/>
 * {@link #BROADCAST_ERROR}<br/>
 * All broadcasts carry the source URL in the FROM_URI extra.
 */
public class FileDownloader extends IntentService {

    /**
     * URL of the request now being handled; it is set in onHandleIntent and read by onStartCommand
     * to decide whether a cancel applies.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request, or 0 when the request carried none; 0 turns off the age
     * check on cancels.
     */
    private volatile long requestTimestamp;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * File or directory to which to save the downloaded file.
     */
    public static final String EXTRA_TO_PATH =
            "com.calretra.songs.chifayarab.extra.TO_PATH";

    /**
     * HTTP Accept header value
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "com.calretra.songs.chifayarab.extra.ACCEPT_HEADER";

    /**
     * List of mime types to consider unacceptable
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.calretra.songs.chifayarab.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Request timestamp. A cancel request older than the current
     * download request is ignored.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.calretra.songs.chifayarab.extra.TIMESTAMP";

    /**
     * if false does not download any existing files
     */
    public static final String EXTRA_OVERWRITE =
            "com.calretra.songs.chifayarab.extra.OVERWRITE";

    /**
     * URL to the file that is being downloaded.
     */
    public static final String EXTRA_FROM_URI =
            "com.calretra.songs.chifayarab.extra.FROM_URI";

    /**
     * Broadcast using local broadcast manager after successfully
     * downloading the file. The FROM_URI and TO_PATH extras are included with this broadcast.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast using local broadcast manager to update the progress status. This event
     * fires periodically during the download. The FROM_URI extra,
     * the PROGRESS_BYTES extra, and the TOTAL_BYTES extra are included with this broadcast.
     */
    public static final String BROADCAST_PROGRESS =
            "com.calretra.songs.chifayarab.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast using local broadcast manager once before the download begins.
     * The FROM_URI extra and the TO_PATH extra are included with this broadcast.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Long extra holding the byte count reported so far in a progress broadcast.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.calretra.songs.chifayarab.extra.PROGRESS_BYTES";

    /**
     * Long extra holding the total size last given to the progress listener through setTotalBytes.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "com.calretra.songs.chifayarab.extra.TOTAL_BYTES";

    /**
     * Broadcast using local broadcast manager if an error occurs while downloading.
     * The error message is available from the ERROR_MESSAGE extra.
     */
    public static final String BROADCAST_ERROR = "com.calretra.songs.chifayarab.FileDownloader.broadcast.ERROR";
    /**
     * String extra holding the message of the failure, such as an IOException message.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.calretra.songs.chifayarab.extra.ERROR_MESSAGE";

    /**
     * Broadcast using local broadcast manager if the download has been cancelled
     */
    public static final String BROADCAST_CANCELLED =
            "com.calretra.songs.chifayarab.FileDownloader.broadcast.CANCELLED";

    /**
     * IntentService requires a worker thread name, passed to the superclass here.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Listener of the download in progress; it is replaced for each request so that a cancel can
     * reach the one running now.
     */
    volatile ProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy and checked after downloadFile returns, to choose a
     * CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Callback given to Downloader: it sizes the buffer from the total length, sends a PROGRESS
     * broadcast for each report and returns its own cancel flag so that the caller can see a
     * cancel request.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {
        private String sourceUrl;
        private Intent requestIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String sourceUrl, Intent requestIntent) {
            this.sourceUrl = sourceUrl;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but never below 2097152 bytes; for 100,000,000 bytes
            // this gives 5,000,000, and for 10,000,000 bytes 5% is 500,000, so 2097152 is used.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    // Request extras are copied first so that the FROM_URI and byte counts set
                    // below replace any request values under the same keys.
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, sourceUrl);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Gives true once a cancel has set the flag; from then on no more progress broadcasts
            // are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the saved or existing file, or null when a URL or path is null or an IOException
     * occurred, in which case an ERROR broadcast has already been sent; it throws
     * IllegalArgumentException when a directory target yields no file name.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean replaceExisting, Intent requestIntent) {
        if (fromUrl == null || toPath == null)
            return null;

        // A directory path gets a file name guessed from the URL, while any other path is used as
        // the exact file.
        File file = new File(toPath);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUrl, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off an existing file is returned without any download or DOWNLOADING
        // broadcast, and the caller still reports it as DOWNLOADED.
        if (!replaceExisting && file.exists())
            return file;

        // keep wifi awake during the download
        WifiManager.WifiLock wifiLock = null;


            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wifiLock != null) {
                // Not reference counted, so a single release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // Failure to acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException use) {
                    // wifi lock unsupported; continue without it
                    use.printStackTrace();
                }
            }

            String localPath = file.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                downloadingIntent.putExtras(requestIntent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUrl);
            downloadingIntent.putExtra(EXTRA_TO_PATH, localPath);
            // Sent before the transfer starts, with the absolute local path in TO_PATH.
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets its own copy of the request intent and is stored in the field
            // before the download starts, so a cancel arriving during the transfer can flag it.
            progressListener = new ProgressListener(fromUrl, new Intent(requestIntent));
            Downloader.download(fromUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException ex) {
            ex.printStackTrace();
            // Errors are reported by broadcast rather than thrown, and the method then falls
            // through to return null.
            broadcastError(fromUrl, ex.getMessage(), requestIntent);
        } finally {
            // Released only if held, because acquire may have failed or never been called.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * CANCELLED broadcast carrying the request's extras plus FROM_URI.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * ERROR broadcast; the message goes in EXTRA_ERROR_MESSAGE after the request extras are
     * copied.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download still in progress sees
        // the cancel through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the worker queue after onStartCommand, so they must not be
        // treated as download requests.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return; // handled in onStartCommand; it is no download request
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite is on by default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {

            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the file result, so a cancelled request sends CANCELLED and never
            // DOWNLOADED even when a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // A null file here means downloadFile already broadcast an error.
            if (file != null) {

                // Reads the volatile field once so that the broadcast uses one consistent value.
                String fromUri = this.fromUri;
                String savedPath = file.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, savedPath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // Sent when the URL or path extra is missing; FROM_URI may then be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // Cancels match by default; the age check applies only when both timestamps
                    // are nonzero.
                    boolean requestMatches = true;
                    // A cancel older than the current request is ignored: with a request timestamp
                    // of 1000, a cancel stamped 900 does not match, while one stamped 1000 or
                    // later does.
                    if (timestamp != 0 && requestTimestamp != 0) {
                        requestMatches = timestamp >= requestTimestamp;
                    }
                    // A null URL cancels whatever is running, an empty URL never matches, and any
                    // other URL must equal the current one and pass the timestamp check.
                    if (cancelFromUri == null ||
                            (cancelFromUri.length() > 0 &&
                                    cancelFromUri.equals(fromUri) &&
                                    requestMatches)) {
                        // stop the current download request
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast names the current download's URL, not the one in the
                        // cancel intent.
                        broadcastCancelled(fromUri, intent);
                        // Stopping the service leads to onDestroy, which sets the cancel flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still passed on to the superclass so that it is
        // queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action of intents that ask to stop a download; they may carry FROM_URI and TIMESTAMP to pick
     * which request to stop.
     */
    public static final String ACTION_CANCEL =
            "com.calretra.songs.chifayarab.FileDownloader.action.CANCEL";
}
