/*
 * Holds a message with a numeric status code; the no-argument constructor leaves message null and
 * statusCode zero.
 */
package no.dordano.fkmobile.plugin.android.server;

public class PlainServerResponse {
    public String message;
    public int statusCode;

    public PlainServerResponse() {
    }

    public PlainServerResponse(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }
}
