/*
 * Talks HTTP to the update server whose base URL comes from the mandatory server-URL setting. It
 * posts the app's module versions to ask for the latest version, posts download acknowledgements,
 * and uploads a diagnostic zip as multipart form data. Every request carries the device id header
 * and opens a fresh HttpURLConnection that is disconnected in a finally block. The version query
 * runs on a separate pool thread guarded by a watchdog task, while the other two calls block the
 * caller directly. Replies are turned into a PlainServerResponse holding the body text and status
 * code.
 */
package no.dordano.fkmobile.plugin.android.server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DeviceInfo;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.FkGson;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * It is responsible for connection with the update server and retrieving the response.
 */
public class UpdateServer {

    private static final String TAG = UpdateServer.class.getSimpleName();

    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Multipart delimiter shared by sendDiagnostic, writeString and writeFile: each part opens
     * with two dashes plus this value, and the body ends with two dashes, this value and two more
     * dashes.
     */
    private static final String BOUNDARY = "------BOUNDARY---BOUNDARY---BOUNDARY";

    private SettingsManager settingsManager;
    private DeviceInfo device;
    private AppInfo app;

    public UpdateServer(SettingsManager settingsManager, DeviceInfo device, AppInfo currentApp) {
        this.settingsManager = settingsManager;
        this.device = device;
        this.app = currentApp;
    }

    /**
     * Sends only active modules; same as passing includeAllModules as false.
     */
    public PlainServerResponse getResponseFromServer(final List<Modules> modules) throws Exception {
        return getResponseFromServer(modules, false);
    }

    /**
     * @param includeAllModules flag defining whether all the modules to be included in the update request or only active ones.
     * @return the PlainServerResponse
     * @throws Exception exception is thrown from plugin server call
     */
    public PlainServerResponse getResponseFromServer(final List<Modules> modules, boolean includeAllModules) throws Exception {
        HttpURLConnection client = null;

        try {
            final String body = createPostRequestBody(modules, includeAllModules);
            // The endpoint is the server URL plus /latestversion/ and the app id. The JSON body is
            // built before the connection opens, so a null modules list fails before any network
            // work.
            final URL url = new URL(getServerUrl() + "/latestversion/" + app.appId);
            client = (HttpURLConnection) url.openConnection();
            client.setDoInput(true);
            client.setDoOutput(true);
            client.setRequestMethod("POST");
            client.setRequestProperty(CONTENT_TYPE, "application/json");
            client.setRequestProperty(FKMobileConstants.X_FK_DEVICE_ID, device.id);
            // Only a connect timeout is set here and no read timeout, so a stalled reply is
            // bounded by the watchdog scheduled below.
            client.setConnectTimeout(FKMobileConstants.TIMEOUT_UPDATE_SERVER);

            // Effectively final copy so the anonymous tasks below can capture the connection.
            final HttpURLConnection tempClient = client;

            // make ScheduledExecutor to make sure the http request is not blocked even if http read timeout fails to work
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
            // Connecting, writing the body and reading the reply all happen on a pool thread;
            // writeBytes sends the low byte of each character of the JSON.
            final Future<PlainServerResponse> handler = executor.submit(new Callable<PlainServerResponse>() {
                @Override
                public PlainServerResponse call() throws Exception {
                    tempClient.connect();
                    DataOutputStream wr = new DataOutputStream(tempClient.getOutputStream());
                    wr.writeBytes(body);
                    wr.flush();
                    wr.close();

                    return parseResponse(tempClient);
                }
            });
            // Watchdog: after 60,100 ms it disconnects, interrupts the pending task and stops the
            // pool, so handler.get throws CancellationException to the caller instead of waiting
            // forever.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    tempClient.disconnect();
                    handler.cancel(true);
                    executor.shutdownNow();
                }
            }, 60100, TimeUnit.MILLISECONDS);

            // Blocks until the request finishes; an exception thrown inside call reaches the
            // caller wrapped in ExecutionException. On success, shutdownNow drops the still-queued
            // watchdog so it never fires.
            PlainServerResponse response = handler.get();
            executor.shutdownNow();
            return response;
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Status 400 and above is read from the error stream, anything lower from the normal input
     * stream; for example a 404 yields the server's error body with statusCode 404.
     */
    private PlainServerResponse parseResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        InputStream inputStream = (statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        String body = Utils.toString(inputStream);
        return new PlainServerResponse(body, statusCode);
    }

    /**
     * With includeAllModules, every module is sent; otherwise only active ones. If nothing qualifies,
     * the request carries an empty modules list.
     */
    private String createPostRequestBody(List<Modules> modules, boolean includeAllModules) {
        ServerPostRequest request = new ServerPostRequest();
        // The app's schema version goes at top level; each qualifying module adds its id, database
        // version, stage and minimum mapping version, in list order.
        request.version = app.getSchemaVersion();
        List<ModulesForRequest> requestModules = new ArrayList<>();
        for (Modules module : modules) {
            if (includeAllModules || module.isActive) {
                ModulesForRequest requestModule = new ModulesForRequest();
                requestModule.id = module.moduleId;
                requestModule.version = module.dbVersion;
                requestModule.stage = module.stage;
                requestModule.minMappingVersion = module.minMappingVersion;
                requestModules.add(requestModule);
            }
        }

        request.modules = requestModules;
        // Serialised with the shared FkGson instance.
        return FkGson.getInstance().toJson(request);
    }

    /**
     * Send download acknowledgement to the server.
     *
     * @param downloadId the download id appended to the acknowledgement endpoint.
     * @param body the request body.
     */
    public void sendAcknowledgement(String downloadId, String body) {
        HttpURLConnection client = null;
        try {
            final URL url = new URL(getServerUrl() + "/download/ack/" + downloadId);
            client = (HttpURLConnection) url.openConnection();
            client.setDoInput(true);
            client.setDoOutput(true);
            client.setRequestMethod("POST");
            // The body is encoded as UTF-8 bytes to match the charset declared in this header.
            client.setRequestProperty(CONTENT_TYPE, "application/json; charset=UTF-8");
            client.setRequestProperty(FKMobileConstants.X_FK_DEVICE_ID, device.id);
            client.setConnectTimeout(FKMobileConstants.TIMEOUT_UPDATE_SERVER);
            // Unlike the version query, a read timeout bounds this call directly and no watchdog
            // thread is used.
            client.setReadTimeout(FKMobileConstants.TIMEOUT_UPDATE_SERVER);

            client.connect();

            DataOutputStream wr = new DataOutputStream(client.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // The status is only logged; the response body is never read and a failing status
            // raises nothing.
            int statusCode = client.getResponseCode();
            Log.debug(TAG, "Acknowledgement response status: {}", statusCode);

        } catch (Exception e) {
            // Every failure, including a bad URL or an IO error, is logged and swallowed, so
            // callers get no signal that the acknowledgement was lost.
            Log.error(TAG, "Error occurred while sending download acknowledgement to server", e);
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Upload diagnostic package to device debug center.
     * @param diagnosticZip diagnostic package
     * @throws IOException if diagnostic cannot be uploaded to server
     */
    public void sendDiagnostic(File diagnosticZip) throws IOException {
        Log.debug(TAG, "Diagnostic package to upload: {}", diagnosticZip);

        HttpURLConnection connection = null;
        try {
            // The upload goes to debug-center/upload on the address that
            // Utils.getHostNameFromString derives from the server URL, not under the update
            // server's path.
            URL url = new URL(Utils.getHostNameFromString(getServerUrl(), true) + "/" + "debug-center/upload");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty(CONTENT_TYPE, "multipart/form-data;boundary=" + BOUNDARY);
            connection.setRequestProperty(FKMobileConstants.X_FK_DEVICE_ID, device.id);
            // Fixed 60,000 ms connect timeout; no read timeout is set for the upload.
            connection.setConnectTimeout(60000);
            connection.connect();

            DataOutputStream multipartStream = new DataOutputStream(connection.getOutputStream());
            // Text fields are written first, then the file part, and the closing delimiter must
            // come last for the body to be well formed.
            writeString(multipartStream, "deviceId", device.id);
            writeString(multipartStream, "appId", app.appId);
            writeString(multipartStream, "appVersion", app.appVersion);
            writeString(multipartStream, "osType", device.osType);
            writeString(multipartStream, "osVersion", device.osVersion);
            writeString(multipartStream, "contentType", "application/zip");
            writeFile(multipartStream, "packageData", diagnosticZip);

            // The boundary followed by two dashes marks the end of the multipart body.
            multipartStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");

            multipartStream.flush();
            multipartStream.close();
            // Only 204 counts as success; any other status, including 200, throws
            // HttpErrorException carrying the URL, the status and the response message.
            PlainServerResponse response = parseResponse(connection);

            if (response.statusCode != 204) {
                throw new HttpErrorException(url.toString(), response.statusCode, response.message);
            }

            Log.info(TAG, "Diagnostic package uploaded to server");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * One text part: delimiter line, Content-Disposition header naming the field, blank line, the
     * value, then CRLF. writeBytes keeps only the low byte of each character.
     */
    private void writeString(DataOutputStream multipartStream, String key, String value) throws IOException {
        multipartStream.writeBytes("--" + BOUNDARY + "\r\n");
        multipartStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
        multipartStream.writeBytes(value);
        multipartStream.writeBytes("\r\n");
    }

    /**
     * The file's own name becomes the filename and its bytes are streamed by Utils.copy. The file
     * stream is closed by try-with-resources, while the multipart stream stays open for the
     * closing delimiter. A missing file throws FileNotFoundException out of sendDiagnostic.
     */
    private void writeFile(DataOutputStream multipartStream, String key, File file) throws IOException {
        multipartStream.writeBytes("--" + BOUNDARY + "\r\n");
        multipartStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + file.getName() + "\"\r\n\r\n");
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            Utils.copy(fileInputStream, multipartStream);
        }
        multipartStream.writeBytes("\r\n");
    }

    /**
     * Base URL for all three requests, read as a mandatory setting on every call, so a changed
     * setting is picked up by the next request.
     */
    private String getServerUrl() {
        return settingsManager.getMandatorySetting(FKMobileConstants.SETTINGS_SERVER_URL);
    }
}
