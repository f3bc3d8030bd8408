/*
 * Unchecked update error carrying a numeric code and, optionally, the server MsgPair whose message
 * becomes the exception message.
 */
package no.dordano.fkmobile.plugin.android;

import no.dordano.fkmobile.plugin.android.util.MsgPair;

public class UpdatePluginException extends RuntimeException
{
	/**
	 * Stays -1 for the constructors that take no code.
	 */
	private int errorCode = -1;
	private MsgPair serverMessage;
	
	public UpdatePluginException(int errorCode, String message)
	{
		super(message);
		
		this.errorCode = errorCode;
	}
	
	public UpdatePluginException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		
		this.errorCode = errorCode;
	}
	
	public UpdatePluginException(String message)
	{
		super(message);
	}
	
	public UpdatePluginException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public UpdatePluginException(int errorCode, MsgPair serverMessage)
	{
		// Delegates so the code and text are set before the MsgPair is kept; serverMessage stays
		// null for every other constructor.
		this(errorCode, serverMessage.message);
		
		this.serverMessage = serverMessage;
	}
	
	public UpdatePluginException(int errorCode, MsgPair serverMessage, Throwable cause)
	{
		this(errorCode, serverMessage.message, cause);
		
		this.serverMessage = serverMessage;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public MsgPair getServerMessage()
	{
		return serverMessage;
	}
}
