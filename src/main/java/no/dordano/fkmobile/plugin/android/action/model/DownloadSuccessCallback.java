/*
 * Pairs a type string with a DownloadSuccessCallbackInside holding the result code and download
 * flag.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class DownloadSuccessCallback {

	public String type;
	public DownloadSuccessCallbackInside information;

    public DownloadSuccessCallback() {
    }

    public DownloadSuccessCallback(String type, DownloadSuccessCallbackInside information) {
		this.type = type;
		this.information = information;
	}
}
