/*
 * Signals that an incremental update was cancelled because the background time expired, carrying a
 * fixed error code and message.
 */
package no.dordano.fkmobile.plugin.android;

public class BackgroundTimeExpiredException extends UpdatePluginException
{

	public BackgroundTimeExpiredException()
	{
		super(FKMobileConstants.ERROR_BACKGROUND_TIME_EXPIRED, Messages.INCREMENTAL_CANCELLED_BG_TIME_EXPIRED);
	}

}
