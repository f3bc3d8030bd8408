/*
 * Classifies the device's active network as Wi-Fi, cellular, Ethernet, none or error, and reports
 * whether the device can reach the internet. The active network is read from the system
 * ConnectivityManager through the shared ContextProvider. Only a Wi-Fi result is also probed over
 * HTTP, because Wi-Fi can be joined without internet access. Callers use the eager singleton, and
 * the numeric type codes can be turned into their constant names for display.
 */
package no.dordano.fkmobile.plugin.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import no.dordano.fkmobile.plugin.android.util.Log;

/**
 * Utility class to get internet connection information.
 */
public final class InternetService {
    private static final String TAG = InternetService.class.getSimpleName();
    /**
     * The codes are ordered so that every real connection is positive; hasInternetConnection
     * depends on this, and ERROR (-1) and NO_CONNECTION (0) both count as offline.
     */
    public static final int INTERNETCONNECTION_ERROR = -1;
    private static final String INTERNETCONNECTION_ERROR_STRING = "CANT_DETERMINE";
    public static final int INTERNETCONNECTION_NO_CONNECTION = 0;
    private static final String INTERNETCONNECTION_NO_CONNECTION_STRING = "NO_INTERNETCONNECTION";
    public static final int INTERNETCONNECTION_CELLULAR = 1;
    private static final String INTERNETCONNECTION_CELLULAR_STRING = "CELLULAR";
    public static final int INTERNETCONNECTION_WIFI = 2;
    private static final String INTERNETCONNECTION_WIFI_STRING = "WIFI";
    public static final int INTERNETCONNECTION_ETHERNET = 3;
    private static final String INTERNETCONNECTION_ETHERNET_STRING = "ETHERNET";


    private static InternetService instance = new InternetService();

    private InternetService() {}

    public static InternetService getInstance() {
        return instance;
    }

    /**
     * True only for cellular, Wi-Fi or Ethernet. It also runs the Wi-Fi probe, so it can block the
     * caller for several seconds.
     */
    public boolean hasInternetConnection() {
        return getInternetConnectionType() > INTERNETCONNECTION_NO_CONNECTION;
    }

    public int getInternetConnectionType() {
        return getInternetConnectionType(true);
    }

    /**
     * Any exception, such as a missing context or service, is logged and turned into
     * INTERNETCONNECTION_ERROR instead of being thrown.
     */
    public int getInternetConnectionType(boolean isCheckInternetAccess) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ContextProvider.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // With the check enabled, the caller can be blocked for up to about 1.6 s per
                    // probe endpoint. Cellular and Ethernet are returned without a probe.
                    if (isCheckInternetAccess && !hasInternetAccess()) {
                        // Wifi connected, but without internet access
                        return INTERNETCONNECTION_NO_CONNECTION;
                    } else {
                        return INTERNETCONNECTION_WIFI;
                    }
                } else if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    return INTERNETCONNECTION_CELLULAR;
                } else if ((networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                    return INTERNETCONNECTION_ETHERNET;
                } else {
                    // Any other connected network type is reported as no connection.
                    return INTERNETCONNECTION_NO_CONNECTION;
                }
            } else {
                return INTERNETCONNECTION_NO_CONNECTION;
            }
        } catch (Exception e) {
            Log.error(TAG, "Error occurred while checking internet connection type!", e);
            return INTERNETCONNECTION_ERROR;
        }
    }

    //Try to get a 204 response from different connection points
    private boolean hasInternetAccess() {
        // The second endpoint is only tried when the first fails, because || short-circuits.
        return isAccessible("http://updates.example/generate_204") || isAccessible("http://clients3.google.com/generate_204");
    }

    /**
     * Returns true only for a 204 response with a content length of 0. Every other outcome,
     * including timeouts and errors, gives false.
     */
    private boolean isAccessible(String urlString) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(urlString);
            urlc = (HttpURLConnection) url.openConnection();
            // Each of these timeouts covers only one phase, so together they could exceed 3 s. The
            // 1600 ms watchdog below caps the whole request.
            urlc.setConnectTimeout(1500);
            urlc.setReadTimeout(1500);
            urlc.setDoInput(false);
            urlc.setDoOutput(false);
            urlc.setRequestMethod("GET");
            urlc.setRequestProperty(FKMobileConstants.REQUEST_USER_AGENT_FIELD, "ExampleCatalog/Android");
            urlc.setRequestProperty("Connection", "close");
            // A redirect, for example from a captive portal, keeps its own 3xx status and so fails
            // the 204 test.
            urlc.setInstanceFollowRedirects(false);
            urlc.setUseCaches(false);
            final HttpURLConnection tempcon = urlc;
            // A new pool is created for each probe: one thread runs the request and the other runs
            // the watchdog.
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
            Future<Boolean> handler = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    tempcon.connect();
                    return tempcon.getResponseCode() == 204 && tempcon.getContentLength() == 0;
                }
            });
            // Abort the check if it takes too long
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    tempcon.disconnect();
                    handler.cancel(true);
                    executor.shutdownNow();
                }
            }, 1600, TimeUnit.MILLISECONDS);
            // Blocks until a result arrives or the task is cancelled. Exceptions thrown inside
            // call() come back wrapped in an ExecutionException and land in the generic catch.
            Boolean result = handler.get();
            // shutdownNow drops the still-pending watchdog, so it does not fire after a fast
            // success.
            executor.shutdownNow();
            return result != null && result;
        } catch (CancellationException e) {
            // Cancelled by the timeout task
            return false;
        } catch (Exception e) {
            Log.error(TAG, "Error checking internet connection", e);
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    /**
     * @param connectionType A INTERNETCONNECTION_* type numeric value.
     * @return The constant name of the connectionType in a String.
     */
    public static String getInternetConnectionTypeString(int connectionType) {
        // Unknown codes fall back to their decimal text, for example 7 becomes "7".
        switch (connectionType) {
            case INTERNETCONNECTION_CELLULAR:
                return INTERNETCONNECTION_CELLULAR_STRING;
            case INTERNETCONNECTION_NO_CONNECTION:
                return INTERNETCONNECTION_NO_CONNECTION_STRING;
            case INTERNETCONNECTION_WIFI:
                return INTERNETCONNECTION_WIFI_STRING;
            case INTERNETCONNECTION_ETHERNET:
                return INTERNETCONNECTION_ETHERNET_STRING;
            case INTERNETCONNECTION_ERROR:
                return INTERNETCONNECTION_ERROR_STRING;
            default:
                return String.valueOf(connectionType);
        }
    }
}
