/*
 * Downloads one file over HTTP into a local file, resuming with Range and If-Range headers when
 * resume data is supplied, and reports progress through the update context's callback. execute
 * holds a partial wake lock around download, which sets the outcome fields (successfull, failed,
 * paused, cancelled, errorMessage, resumeData, downloadId, elapsedTime) that callers read through
 * the getters afterwards. The shared UpdateContext supplies the update type, the cancel and
 * timeout checks and the progress callback. The instance is meant to be read only after execute
 * returns.
 */
package no.dordano.fkmobile.plugin.android;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.server.HttpErrorException;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class DownloadTask {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Bytes counted for the file, including any resumed offset; publishProgress passes it to the
     * callback.
     */
    private long total;
    /**
     * Last percent reported by publishProgress, reset to 0 at the start of each download.
     */
    private int lastPercent;

    private boolean cancelled;
    private boolean paused;

    private boolean successfull;
    private boolean failed;

    private String fileName;

    private String deviceId;
    private String userAgent;
    private String errorMessage;
    /**
     * Set to the response ETag only when the context times out mid-transfer, so a later run can
     * pass it back as If-Range.
     */
    private String resumeData;
    private String downloadId;

    private UpdateEngine.UpdateContext ctx;

    /**
     * Milliseconds from the start of the request to completion, measured with System.nanoTime.
     */
    private long elapsedTime;

    public DownloadTask(String deviceId, String userAgent, UpdateEngine.UpdateContext ctx) {
        this.deviceId = deviceId;
        this.userAgent = userAgent;
        this.ctx = ctx;
    }

    /**
     * Marks the task cancelled with the standard message; the read loop below checks
     * ctx.isCancelled() rather than this flag.
     */
    public synchronized void cancel() {
        cancelled = true;
        errorMessage = Messages.DOWNLOAD_CANCELLED.message;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccessfull() {
        return successfull;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getResumeData() {
        return resumeData;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * The wake lock keeps the CPU running while the screen is off and is released in finally even
     * if download throws.
     */
    public void execute(UpdateEngine.FileDownload download) {
        PowerManager powerManager = (PowerManager) ContextProvider.getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        try {
            download(download);
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Any exception is caught, so callers learn the outcome only from the flags and errorMessage,
     * never from a thrown error.
     */
    private void download(UpdateEngine.FileDownload download) {
        Log.debug(TAG, "Start downloading {}", download.fileName);
        lastPercent = 0;

        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            long startTime = System.nanoTime();
            fileName = download.fileName;
            URL url = new URL(download.downloadUrl);
            // Background updates get their own timeout constant, used for both connecting and
            // reading.
            int connectionTimeout = ctx.updateType == UpdateType.BACKGROUND ? FKMobileConstants.TIMEOUT_UPDATE_SERVER_BACKGROUND : FKMobileConstants.TIMEOUT_UPDATE_SERVER;
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectionTimeout); // Always 20 sec for background downloads
            connection.setReadTimeout(connectionTimeout); // Always 20 sec for background downloads
            connection.setRequestProperty(FKMobileConstants.X_FK_DEVICE_ID, deviceId);
            if(userAgent != null) {
                connection.setRequestProperty(FKMobileConstants.REQUEST_USER_AGENT_FIELD, userAgent);
            }
            File file = Utils.getFile(download.fileName);
            if (file.exists()) {
                Log.debug(TAG, "File already exists");
            } else {
                boolean result = file.createNewFile();
                Log.debug(TAG, "File created: {}", result);
            }
            // The length of an existing partial file becomes the resume offset; a newly created
            // file gives 0.
            long offset = file.length();
            // Without resume data no Range is sent, so the server answers 200 and the existing
            // bytes are overwritten.
            if(download.resumeData != null) {
                connection.setRequestProperty(FKMobileConstants.REQUEST_IF_RANGE, download.resumeData);
                final StringBuilder range = new StringBuilder("bytes=");
                range.append(offset);
                range.append('-');
                connection.setRequestProperty(FKMobileConstants.REQUEST_RANGE, range.toString());
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 and 206 count as success; any other code becomes an HttpErrorException,
            // caught below as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                 throw new HttpErrorException(url.toString(), responseCode, null);
            }

            this.downloadId = connection.getHeaderField(FKMobileConstants.X_FK_DOWNLOAD_ID);
            // The header is retried in lower case when the first lookup gives null or empty.
            if(Utils.isNullOrEmpty(this.downloadId)) {
                this.downloadId = connection.getHeaderField(FKMobileConstants.X_FK_DOWNLOAD_ID.toLowerCase());
            }
            Log.debug(TAG, "{}={}", FKMobileConstants.X_FK_DOWNLOAD_ID, this.downloadId);
            String eTag = connection.getHeaderField(FKMobileConstants.ETAG);

            total = 0;
            long expectedSize = connection.getContentLength();
            // A length of -1 (unknown) falls back to the declared file size; only a 206 keeps the
            // bytes on disk.
            if (expectedSize <= 0) {
                expectedSize = download.fileSize;
                total = responseCode == HttpURLConnection.HTTP_PARTIAL ? offset : 0;
            } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                expectedSize += offset;
                total = offset;
            }
            // When the file on disk already has the declared size, 100 is reported and the task
            // succeeds without reading the body.
            if (offset == download.fileSize.longValue()) {
                publishProgress(100);
                elapsedTime = (System.nanoTime()-startTime)/1000000;
                successfull = !paused;
                return;
            }
            int count;
            int fileProgress = 0;
            byte data[] = new byte[4096];
            input = connection.getInputStream();
            // Appends only on a 206 response; on 200 the file is rewritten from the start.
            output = new FileOutputStream(file, responseCode == HttpURLConnection.HTTP_PARTIAL);

            while ((count = input.read(data)) != -1) {
                // Cancellation stops the loop without setting successfull or failed, so all three
                // outcome flags other than cancelled stay false.
                if (ctx.isCancelled()) {
                    cancelled = true;
                    input.close();
                    return;
                }
                // On timeout the chunk just read is still written so the file stays continuous for
                // a later resume, and the loop ends as paused rather than successful.
                if(ctx.isTimeout()) {
                    Log.error(TAG, Messages.DOWNLOAD_CANCELLED_BG_TIME_EXPIRED);
                    paused = true;
                    output.write(data, 0, count);
                    input.close();
                    // ETag is kept so the download can be resumed later
                    resumeData = eTag;
                    break;
                }
                total += count;
                // publishing the progress....
                if (expectedSize > 0) {
                    // On a 206 with offset 400 and content length 600, expectedSize is 1000 and
                    // total starts at 400; after reading 100 bytes the percent is 500*100/1000 =
                    // 50.
                    int percent = (int) (total * 100 / expectedSize);
                    if(percent > fileProgress) {
                        publishProgress(percent);
                        fileProgress = percent;
                    }
                }
                output.write(data, 0, count);
            }
            // Reached both at end of stream and after a timeout break; a paused run is therefore
            // not marked successful.
            elapsedTime = (System.nanoTime()-startTime)/1000000;
            successfull = !paused;
        } catch (Exception e) {
            // The message is used for any exception, including I/O and HTTP errors, and
            // errorMessage takes the exception's toString.
            Log.error(TAG, "Exception while downloading module database", e);
            failed = true;
            errorMessage = e.toString();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                Log.error(TAG, "Failed to close output stream", ex);
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Log.error(TAG, "Failed to close input stream", ex);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Reports progress in steps of at least 5%, and always at 100%
    private void publishProgress(int value) {
        // With lastPercent 0, a value of 3 is skipped because 0 > -2, while 5 is published because
        // 0 > 0 is false.
        if(lastPercent > value - 5 && value != 100)
            return;
        lastPercent = value;
        // The callback receives the byte total and file name, not the percent value.
        ctx.callback.progress(fileName, total, FKMobileConstants.UPDATE_TYPE_DOWNLOAD);
    }
}
