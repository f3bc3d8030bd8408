/*
 * Builds a zip of the app's databases folder and its files/logs folder and sends it through the
 * UpdateServer obtained from FKPluginHandler when the singleton is created.
 * uploadDiagnosticPackage guards itself with the inProgress flag under the instance lock, zips
 * into a temp file and uploads it. Afterwards it always clears the flag and deletes the file if
 * one was made. zipFolder recurses through subdirectories, and zipFile writes each file as an
 * entry named by its path relative to the app's data directory.
 */
package no.dordano.fkmobile.plugin.android;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.dordano.fkmobile.plugin.android.server.UpdateServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packages local diagnostic files and uploads them to the server (singleton)
 */
public final class DiagnosticService
{
	private static final Logger logger = LoggerFactory.getLogger(DiagnosticService.class);
	/**
	 * Created when the class initialises, so FKPluginHandler.getInstance() runs at that moment and
	 * the server reference is fixed from then on.
	 */
	private static final DiagnosticService INSTANCE = new DiagnosticService();
	private static final int BUFFER_SIZE = 2048;
	private static final String EXT = ".zip";

	private UpdateServer server;
	private boolean inProgress;

	private DiagnosticService()
	{
		this.server = FKPluginHandler.getInstance().getUpdateServer();
	}

	public static DiagnosticService getInstance()
	{
		return INSTANCE;
	}

	public boolean isInProgress()
	{
		return inProgress;
	}

	/**
	 * Zip the database folder and the logs folder with all subdirectories.
	 * Upload this zip file to server</br>
	 *
	 * <pre>
	 * - databases
	 * - files
	 *    - logs
	 * </pre>
	 * @return false if an upload is already in progress
	 * @throws IOException  if something goes wrong
	 */
	public boolean uploadDiagnosticPackage() throws IOException
	{
		File zipFile = null;

		// The check and the set share one lock, so of two concurrent callers only one proceeds and
		// the other gets false without zipping anything.
		synchronized (this)
		{
			if (inProgress)
				return false;

			inProgress = true;
		}

		try
		{
			zipFile = zipLocalFiles();
			server.sendDiagnostic(zipFile);
			return true;
		}
		finally
		{
			synchronized (this)
			{
				inProgress = false;
			}

			// Runs even when sendDiagnostic throws, so a failed upload does not leave the temp zip
			// behind.
			if (zipFile != null)
				zipFile.delete();
		}
	}

	/**
	 * Zip
	 * <pre>
	 * - databases
	 * - files
	 *    - logs
	 * </pre>
	 *
	 * @return the temporary zip file
	 * @throws IOException
	 */
	private File zipLocalFiles() throws IOException
	{
		Context context = ContextProvider.getContext();
		File f = File.createTempFile("diagnostic", EXT);
		try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f))))
		{
			File installFolder = new File(context.getApplicationInfo().dataDir);
			// getDatabasePath only resolves a path; its parent is the databases directory whether
			// or not a file named X exists.
			List<File> folders = Arrays.asList(//
				context.getDatabasePath("X").getParentFile(), //
				new File(context.getFilesDir(), "logs") //
			);
			for (File file : folders)
			{
				// The data directory's path length is stripped from entry names: with data
				// directory /data/data/app (14 characters), the file /data/data/app/databases/a.db
				// becomes entry "/databases/a.db".
				zipFolder(zout, file, installFolder.getAbsolutePath().length());
			}
		}
		return f;
	}

	private void zipFolder(ZipOutputStream zout, File folder, int toSubtract) throws IOException
	{
		File[] list = folder.listFiles();
		// listFiles returns null for a missing or unreadable folder, which then adds nothing to
		// the zip.
		if (list == null)
		{
			return;
		}
		for (File child : list)
		{
			if (child.isDirectory())
			{
				zipFolder(zout, child, toSubtract);
			}
			else if (!child.getName().endsWith(EXT))
			{
				zipFile(zout, child, toSubtract);
			}
		}
	}

	private void zipFile(ZipOutputStream zout, File fileToZip, int toSubtract) throws IOException
	{
		byte[] data = new byte[BUFFER_SIZE];
		try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(fileToZip.getPath()), BUFFER_SIZE))
		{
			ZipEntry entry = new ZipEntry(fileToZip.getPath().substring(toSubtract));
			zout.putNextEntry(entry);
			int read;
			while ((read = origin.read(data, 0, BUFFER_SIZE)) != -1)
			{
				zout.write(data, 0, read);
			}
		}
		catch (FileNotFoundException e)
		{
			logger.debug("File probably deleted while packaging directory tree", e);
		}
	}
}
