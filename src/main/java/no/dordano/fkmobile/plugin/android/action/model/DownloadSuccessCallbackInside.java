/*
 * Holds an integer result code and a flag that says whether a download took place.
 */
package no.dordano.fkmobile.plugin.android.action.model;

public class DownloadSuccessCallbackInside {
	public int code;
	public boolean isDownload;

    public DownloadSuccessCallbackInside() {
    }

    public DownloadSuccessCallbackInside(int code, boolean isDownload) {
		this.code = code;
		this.isDownload = isDownload;
	}
}
