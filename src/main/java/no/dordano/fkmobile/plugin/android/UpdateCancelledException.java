package no.dordano.fkmobile.plugin.android;

/**
 * Carries error code 1020 with the download-cancelled message.
 */
public class UpdateCancelledException extends UpdatePluginException
{
	public UpdateCancelledException()
	{
		super(1020, Messages.DOWNLOAD_CANCELLED);
	}
}
