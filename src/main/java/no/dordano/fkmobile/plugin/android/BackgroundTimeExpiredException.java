package no.dordano.fkmobile.plugin.android;

public class BackgroundTimeExpiredException extends UpdatePluginException
{

	public BackgroundTimeExpiredException()
	{
		// Every instance carries the fixed code 1070 with this message.
		super(1070, Messages.INCREMENTAL_CANCELLED_BG_TIME_EXPIRED);
	}

}
