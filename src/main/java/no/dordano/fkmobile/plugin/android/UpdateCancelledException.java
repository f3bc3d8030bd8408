/*
 * Update error with the fixed download-cancelled code and message.
 */
package no.dordano.fkmobile.plugin.android;

public class UpdateCancelledException extends UpdatePluginException
{
	public UpdateCancelledException()
	{
		super(FKMobileConstants.ERROR_DOWNLOAD_CANCELLED, Messages.DOWNLOAD_CANCELLED);
	}
}
