/*
 * Static helpers shared across the plugin: replies to Cordova callers through a CallbackContext,
 * database file names and paths under the app's database directory, date parsing and formatting,
 * acknowledgement JSON for the server, version comparison, and small stream, host and checksum
 * utilities. Reply helpers serialize with a Gson that writes nulls and encodes UpdateType as its
 * numeric code, then wrap the JSON in a PluginResult with OK or ERROR status. File helpers go
 * through ContextProvider.getContext(), so a context must be available when they are called. The
 * date helpers catch parse and format failures and return null or a default date constant rather
 * than throwing.
 */
package no.dordano.fkmobile.plugin.android.util;

import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import no.dordano.fkmobile.plugin.android.AiChecksum;
import no.dordano.fkmobile.plugin.android.ContextProvider;
import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.action.model.ErrorResponse;
import no.dordano.fkmobile.plugin.android.action.model.JsonSerializable;
import no.dordano.fkmobile.plugin.android.action.model.SuccessCallback;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.server.AcknowledgementResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for common work.
 */
@SuppressWarnings("unused")
public final class Utils {

    private static final String TAG = "Utils";

    /**
     * Built from FkGson.builder() rather than the shared instance so that serializeNulls applies
     * only here: null fields of replies are written as JSON null instead of being dropped, while
     * UpdateType still maps to its code.
     */
    private static final Gson gson = FkGson.builder().serializeNulls().create();

    /**
     * Constant for database file name extension
     */
    private static final String EXT_DB = ".db";

    private Utils() {
    }

    /**
     * The Gson output is parsed as a JSONArray, so result must serialize to a JSON array, such as
     * a collection or an array; an object or a primitive makes the JSONArray constructor throw
     * JSONException.
     */
    public static void sendOKArray(Object result, CallbackContext callback) throws JSONException {
        sendOKArray(result, callback, false);
    }

    private static void sendOKArray(Object result, CallbackContext callback, boolean keepCallback) throws JSONException {
        JSONArray json = new JSONArray(gson.toJson(result));
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
        // keepCallback true lets the JavaScript side receive further results on the same callback;
        // the public overload always passes false, so one reply ends the call.
        pluginResult.setKeepCallback(keepCallback);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * Send success code to the plugin caller without json response.
     *
     * @param callback Callback from plugin call.
     */
    public static void sendOKCode(CallbackContext callback) {
        // No type is given, so the SuccessCallback carries only RESPONSE_OK as its code.
        sendOKCodeWithType(callback, null, false, FKMobileConstants.RESPONSE_OK);
    }

    /**
     * Send success code and type to the plugin caller.
     *
     * @param callback Callback for success
     * @param type Type answer parameter (optional)
     * @param keepCallback Whether use keep callback or not.
     * @param code Success code
     */
    private static void sendOKCodeWithType(CallbackContext callback, String type, boolean keepCallback, int code) {
        // A serialization failure is logged and swallowed here, so the caller sees no exception
        // and the callback receives no result in that case.
        try {
            sendOK(new SuccessCallback(type, code), callback, keepCallback);
        } catch (JSONException e) {
            Log.error(TAG, "Can't convert SuccessCallback to JSON", e);
        }
    }

    public static void sendOK(Object result, CallbackContext callback) throws JSONException {
        sendOK(result, callback, false);
    }

    public static void sendOK(Object result, CallbackContext callback, boolean keepCallback) throws JSONException {
        PluginResult pluginResult;
        // Picks the payload by runtime type: a String is sent as a plain string result, a
        // JsonSerializable supplies its own JSONObject, and anything else goes through Gson and
        // must serialize to a JSON object, since a list or a primitive makes new JSONObject throw
        // JSONException.
        if (result instanceof String) {
            pluginResult = new PluginResult(PluginResult.Status.OK, (String) result);
        } else if (result instanceof JsonSerializable) {
            JSONObject json = ((JsonSerializable) result).toJson();
            pluginResult = new PluginResult(PluginResult.Status.OK, json);
        } else {
            JSONObject json = new JSONObject(gson.toJson(result));
            pluginResult = new PluginResult(PluginResult.Status.OK, json);
        }
        pluginResult.setKeepCallback(keepCallback);
        callback.sendPluginResult(pluginResult);
    }

    /**
     * Only the pair's message is sent; its code is ignored in favour of the explicit code
     * argument.
     */
    public static void sendError(MsgPair msg, CallbackContext callback, int code) {
        sendError(msg.message, callback, code);
    }

    public static void sendError(String message, CallbackContext callback, int code) {
        sendError(message, callback, false, code);
    }

    public static void sendError(String message, CallbackContext callback, boolean keepCallback, int code) {
        try {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.value = message;
            // -1 is the "no code" marker, matching what errorCode returns for exceptions that are
            // not UpdatePluginException; in that case ErrorResponse.code keeps its default value.
            if (code != -1) {
                errorResponse.code = code;
            }
            // Because this Gson writes nulls, null fields of ErrorResponse still appear in the
            // reply as JSON null.
            JSONObject json = new JSONObject(gson.toJson(errorResponse));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
            pluginResult.setKeepCallback(keepCallback);
            callback.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            Log.error(TAG, "Can't convert ErrorResponse to JSON", e);
        }
    }

    /**
     * Returns true if database file with dbName exists in application file system. The dbName can be simple without extension.
     *
     * @param dbName Database file name with/without extension
     * @return true if database can be accessed in file system
     */
    public static boolean isModuleDatabaseExists(String dbName) {
        return getModuleDBFilePathWithCheck(dbName) != null;
    }

    public static String getModuleDBFilePathWithCheck(String dbName) {
        // A name already ending in ".db" is used as is, otherwise ".db" is appended, so "orders"
        // and "orders.db" both resolve to orders.db in the app's database directory; the absolute
        // path is returned only if that file exists, else null.
        File dbFile = ContextProvider.getContext().getDatabasePath(dbName.endsWith(EXT_DB) ? dbName : getDBFileNameForModule(dbName));
        if (dbFile.exists()) {
            return dbFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Uses the same naming rule as getModuleDBFilePathWithCheck but skips the existence check, so
     * the returned path may name a file that does not exist.
     */
    public static String getModuleDBFilePath(String moduleName) {
        return ContextProvider.getContext().getDatabasePath(moduleName.endsWith(EXT_DB) ? moduleName : getDBFileNameForModule(moduleName)).getAbsolutePath();
    }

    public static String getDBFileNameForModule(String moduleName) {
        return moduleName + EXT_DB;
    }

    /**
     * For example, moduleName "orders" and tempName "tmp" give "orders_tmp.db".
     */
    public static String getTempDBFileNameForModule(String moduleName, String tempName) {
        return moduleName + "_" + tempName + EXT_DB;
    }

    /**
     * The name is resolved through getDatabasePath, so the file helpers below (size checks,
     * replace, checksum) all work on names in the database directory.
     */
    public static File getFile(String fileName) {
        return ContextProvider.getContext().getDatabasePath(fileName);
    }

    public static File getUserDataDir() {
        // Only builds the File object; the directory is not created here.
        return new File(ContextProvider.getContext().getFilesDir(), "user_data");
    }

    /**
     * Appends ".db" unless it is already present, so "orders" and "orders.db" delete the same
     * database; deleteDatabase returns false when nothing was deleted, so a missing file gives
     * false rather than an error.
     */
    public static boolean deleteDBIfExists(String fileName) {
        if (fileName.endsWith(EXT_DB)) {
            return ContextProvider.getContext().deleteDatabase(fileName);
        }
        return ContextProvider.getContext().deleteDatabase(fileName + EXT_DB);
    }

    /**
     * Unlike deleteDBIfExists, the name is passed unchanged, so it must already carry its
     * extension.
     */
    public static boolean deleteInDBIfExists(String fileName) {
        return ContextProvider.getContext().deleteDatabase(fileName);
    }

    /**
     * Checks only existence and byte length; for example, filesize 0 matches an existing empty
     * file.
     */
    public static boolean isFileExistsAndSameSize(String filePath, long filesize) {
        File file = getFile(filePath);
        return file != null && file.exists() && file.length() == filesize;
    }

    public static boolean isFileExistsAndNotEmpty(String filePath) {
        File file = getFile(filePath);
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Moves the source database file onto the destination name. If the destination exists, its
     * bytes are overwritten by a copy and the source is deleted afterwards; otherwise a rename
     * does the move.
     */
    public static void replaceDatabaseFiles(String source, String destination) throws IOException {
        // Without this return, opening the same file for output would truncate it before it was
        // read, and the later delete would remove it.
        if (source.equals(destination)) {
            return;
        }
        File sourceFile = getFile(source);
        File destinationFile = getFile(destination);
        if (destinationFile.exists()) {
            Log.debug(TAG, "Copy file from {} to {}", sourceFile, destinationFile);
            try (InputStream myInput = new FileInputStream(sourceFile);
                 OutputStream myOutput = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            }
            Log.debug(TAG, "Copy finished (file size: {})", destinationFile.length());
            // A failed delete after a finished copy is only logged, so the method still succeeds
            // and the source file stays on disk.
            if (!sourceFile.delete()) {
                Log.error(TAG, "Failed to delete file: {}", sourceFile);
            }
        } else if (!sourceFile.renameTo(destinationFile)) {
            // A failed rename is reported as an IOException, like read and write errors during the
            // copy, whereas a failed source delete above is not.
            throw new IOException("Failed to rename " + sourceFile + " to " + destinationFile);
        }
    }

    public static Date getDateFromString(String dateTime) {
        return getDateFromString(dateTime, false);
    }

    /**
     * Parses in the JVM default time zone and locale, using the plain or the millisecond format
     * constant; any failure, including a null or malformed string, is logged at debug level and
     * yields null, so callers must handle a null Date.
     */
    private static Date getDateFromString(String dateTime, boolean hasMillis) {
        Date result = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(hasMillis ? FKMobileConstants.DATE_TIME_MSEC_FORMAT : FKMobileConstants.DATE_TIME_FORMAT);
        try {
            result = simpleDateFormat.parse(dateTime);
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
        }
        return result;
    }

    public static String getDateAsUTC(String dateTime) {
        return getDateAsUTC(dateTime, false);
    }

    public static String getDateAsUTC(String dateTime, boolean hasMillis) {
        String result;
        try {
            // The two default date constants are returned unchanged and never pass through the
            // time zone conversion.
            if (dateTime.equals(FKMobileConstants.DEFAULT_VALUE_DATE_MSEC) || dateTime.equals(FKMobileConstants.DEFAULT_VALUE_DATE)) {
                result = dateTime;
            } else {
                // Reads the string as local time in the default zone and writes the same instant
                // in UTC; for example, with a default zone one hour ahead of UTC, 12:00 becomes
                // 11:00.
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                Date currentDate = getDateFromString(dateTime, hasMillis);
                SimpleDateFormat sdf = new SimpleDateFormat(hasMillis ? FKMobileConstants.DATE_TIME_MSEC_FORMAT : FKMobileConstants.DATE_TIME_FORMAT);
                sdf.setTimeZone(timeZone);
                result = sdf.format(currentDate);
            }
        } catch (Exception e) {
            // A null input, an unparseable string (getDateFromString returns null and format then
            // throws) or any other failure yields the default constant for the requested format.
            Log.debug(TAG, "Can't parse date", e);
            result = hasMillis ? FKMobileConstants.DEFAULT_VALUE_DATE_MSEC : FKMobileConstants.DEFAULT_VALUE_DATE;
        }
        return result;
    }

    /**
     * Expects epoch milliseconds as a decimal string, e.g. "0" is the start of the epoch; a
     * non-numeric or null string is logged and gives null.
     */
    public static Date getDateFromMilliString(String dateTime) {
        Date result = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(dateTime));
            result = calendar.getTime();
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
        }
        return result;
    }

    public static String getDateString(Date date) {
        return getDateString(date, false);
    }

    /**
     * Formats in the default time zone; a null date makes format throw, so the default constant
     * for the requested format is returned instead.
     */
    public static String getDateString(Date date, boolean hasMillis) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(hasMillis ? FKMobileConstants.DATE_TIME_MSEC_FORMAT : FKMobileConstants.DATE_TIME_FORMAT);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
        }
        return hasMillis ? FKMobileConstants.DEFAULT_VALUE_DATE_MSEC : FKMobileConstants.DEFAULT_VALUE_DATE;
    }

    public static String getCurrentDateString() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FKMobileConstants.DATE_TIME_FORMAT);
            // The Calendar only supplies the current instant; the output zone is the formatter's
            // default time zone.
            Calendar currentDate = Calendar.getInstance(Locale.getDefault());
            return simpleDateFormat.format(currentDate.getTime());
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
        }
        return FKMobileConstants.DEFAULT_VALUE_DATE;
    }

    public static String getCurrentDateMsecString() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FKMobileConstants.DATE_TIME_MSEC_FORMAT);
            Calendar currentDate = Calendar.getInstance(Locale.getDefault());
            return simpleDateFormat.format(currentDate.getTime());
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
        }
        return FKMobileConstants.DEFAULT_VALUE_DATE_MSEC;
    }

    /**
     * Turns epoch milliseconds given as a string into the plain format in the default zone in one
     * step; a bad number gives DEFAULT_VALUE_DATE.
     */
    public static String getDateString(String dateTime) {
        String result;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FKMobileConstants.DATE_TIME_FORMAT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(dateTime));
            result = simpleDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            Log.debug(TAG, "Can't parse date", e);
            result = FKMobileConstants.DEFAULT_VALUE_DATE;
        }
        return result;
    }

    /**
     * Serialized with the shared FkGson instance, which is built without serializeNulls, so an
     * unset message is left out of the JSON rather than written as null.
     */
    public static String createSuccessPostResponse(long downloadTimeMilliseconds, long updateTimeMilliseconds, UpdateType updateType) {
        AcknowledgementResponse acknowledgementResponse = new AcknowledgementResponse();
        acknowledgementResponse.status = "OK";
        acknowledgementResponse.downloadTime = downloadTimeMilliseconds;
        acknowledgementResponse.updateTime = updateTimeMilliseconds;
        // updateType must be non-null, since getCode() is called on it.
        acknowledgementResponse.updateType = updateType.getCode();
        return FkGson.getInstance().toJson(acknowledgementResponse);
    }

    public static String createFailPostResponse(String message, long downloadTimeMilliseconds, UpdateType updateType) {
        AcknowledgementResponse acknowledgementResponse = new AcknowledgementResponse();
        acknowledgementResponse.status = "FAILED";
        acknowledgementResponse.message = message;
        acknowledgementResponse.updateType = updateType.getCode();
        // -1 marks a missing download time; the field is then not assigned and keeps its default
        // from AcknowledgementResponse.
        if(downloadTimeMilliseconds != -1){
            acknowledgementResponse.downloadTime = downloadTimeMilliseconds;
        }
        return FkGson.getInstance().toJson(acknowledgementResponse);
    }

    /**
     * Convert full version x.y.z to integer array[x, y, z]
     *
     * @return The converted integer array.
     */
    public static int[] convertVersion(String fullVersion) {
        // Splits on literal dots, e.g. "1.2.3" gives [1, 2, 3]; a non-numeric or empty part throws
        // NumberFormatException, and the array length follows the input rather than being fixed at
        // three.
        String[] versionParts = fullVersion.split("\\.");
        int[] versions = new int[versionParts.length];
        for (int i = 0; i < versionParts.length; i++) {
            versions[i] = Integer.parseInt(versionParts[i]);
        }
        return versions;
    }

    /**
     * Check is version1 is earlier than version2.
     *
     * @param version1 First version as integer array.
     * @param version2 Second version as integer array.
     * @return True if version1 is earlier than version2.
     */
    public static boolean isEarlierVersion(int[] version1, int[] version2) {
        // Compares part by part and reads index 2 only when the first two parts are equal, so both
        // arrays need three elements in that case; e.g. [1, 4, 0] is earlier than [1, 10, 0] since
        // 4 < 10, and equal versions return false.
        if (version1[0] > version2[0]) { // first part
            return false;
        }
        if (version1[0] < version2[0]) { // first part
            return true;
        }
        if (version1[1] > version2[1]) { // second part
            return false;
        }
        if (version1[1] < version2[1]) { // second part
            return true;
        }
        return version1[2] < version2[2]; // third part
    }

    public static MsgPair format(MsgPair msgPair, Object... args) {
        // With no arguments the same MsgPair is returned, so a message containing % is never run
        // through String.format.
        if (args.length == 0) {
            return msgPair;
        }
        String msg = String.format(msgPair.message, args);
        Object lastArg = args[args.length - 1];
        // All arguments, including a trailing Throwable, fill the format first; a trailing
        // Throwable then also has its stack trace appended after a newline, and the code is
        // carried over to the new pair.
        if (lastArg instanceof Throwable) {
            StringWriter stringWriter = new StringWriter();
            stringWriter.append(msg).append('\n');
            Throwable t = (Throwable) lastArg;
            t.printStackTrace(new PrintWriter(stringWriter));
            msg = stringWriter.toString();
        }
        return new MsgPair(msg, msgPair.code);
    }

    /**
     * -1 is the "no code" value that sendError recognises, leaving the reply's code unset.
     */
    public static int errorCode(Exception e) {
        if (e instanceof UpdatePluginException) {
            return ((UpdatePluginException) e).getErrorCode();
        }
        return -1;
    }

    /**
     * Falls back to defaultMessage both for other exception types and when an
     * UpdatePluginException carries no server message.
     */
    public static MsgPair serverMessage(Exception e, MsgPair defaultMessage) {
        if (e instanceof UpdatePluginException) {
            MsgPair msg = ((UpdatePluginException) e).getServerMessage();
            if (msg != null) {
                return msg;
            }
        }
        return defaultMessage;
    }

    public static String getHostNameFromString(String address, boolean includeScheme) {
        String result = "";
        String scheme;
        if (isNullOrEmpty(address)) {
            return result;
        }

        if (address.startsWith("http://") && address.length() > 9) {
            result = address.substring(7);
            scheme = "http://";
        } else if (address.startsWith("https://") && address.length() > 10) {
            result = address.substring(8);
            scheme = "https://";
        } else {
            return "";
        }

        if (result.length() == 0) {
            return "";
        }

        if (!result.contains("/")) {
            return includeScheme ? scheme + result : result;
        }

        String[] parts = result.split("/");

        return includeScheme ? scheme + parts[0] : parts[0];
    }

    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Bytes available to the app on the data partition, computed as free block count times
        // block size, both as long.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static boolean validateChecksum(String fileName, String checksum) {
        try {
            // The computed hash is lowercased but checksum is compared as given, so an uppercase
            // expected value does not match; any exception, including one from a null checksum,
            // becomes an UpdatePluginException with ERROR_CHECKSUM_FAILED rather than a false
            // result.
            return checksum.equals(AiChecksum.shaHashOfPath(getFile(fileName)).toLowerCase());
        } catch (Exception e) {
            throw new UpdatePluginException(FKMobileConstants.ERROR_CHECKSUM_FAILED, Messages.FILE_CHECKSUM_EXCEPTION, e);
        }
    }

    public static boolean isNullOrEmpty(String value) {
        // Whitespace-only counts as empty: "  " returns true.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Reads to the end and decodes as UTF-8; the stream is not closed here, so the caller remains
     * responsible for it.
     */
    public static String toString(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(stream, output);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total number of bytes
     * copied; neither stream is flushed or closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Compares numeric parts left to right over the shorter length, and the first differing part
     * decides, e.g. "1.9" before "1.10" is true because 9 < 10. If all shared parts match, the
     * shorter version is earlier: "1.2" before "1.2.0" is true, and equal versions give false.
     */
    public static boolean versionBefore(String version, String otherVersion) {
        int[] v1 = splitDigits(version);
        int[] v2 = splitDigits(otherVersion);
        int minLen = Math.min(v1.length, v2.length);
        for (int i = 0; i < minLen; i++) {
            int v1t = v1[i];
            int v2t = v2[i];
            if (v1t == v2t) {
                continue;
            }
            return v1t < v2t;
        }
        return v1.length < v2.length;
    }

    private static int[] splitDigits(String version) {
        String[] split = version.split("\\.");
        int[] parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            // Integer.valueOf is unboxed into the array, and a non-numeric or empty part throws
            // NumberFormatException.
            parts[i] = Integer.valueOf(split[i]);
        }
        return parts;
    }
}
