/*
 * Holds one process-wide Android Context in a static field so classes without their own context
 * can reach system services and resources. getSystemService and getResourceId dereference it, so
 * it must be set before they are called.
 */
package no.dordano.fkmobile.plugin.android;

import android.content.Context;

public final class ContextProvider
{
	private static Context context;

	private ContextProvider()
	{
	}

	public static Context getContext()
	{
		return context;
	}

	public static void setContext(Context cxt)
	{
		context = cxt;
	}

	public static void setContextIfAbsent(Context cxt)
	{
		if (getContext() == null)
			context = cxt;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(String serviceName)
	{
		return (T)context.getSystemService(serviceName);
	}

	public static int getResourceId(String name, String defType)
	{
		int id = context.getResources().getIdentifier(name, defType, context.getPackageName());
		// getIdentifier returns 0 when nothing matches, so 0 becomes an exception instead of being
		// handed out as an id.
		if (id == 0)
			throw new IllegalArgumentException("Resource not found: " + defType + "/" + name);

		return id;
	}
}
