package no.dordano.fkmobile.plugin.android.server;

import java.io.IOException;

/**
 * Thrown when a server answers with an error status.
 */
public class HttpErrorException extends IOException {

    public HttpErrorException(String url, int status, String body) {
        super("HTTP " + status + " from " + url + ": " + body);
    }
}
