/*
 * Configures log4j to write to logs/fk.log in the app's private files directory and to logcat,
 * using the same ISO-timestamp pattern for both. It must run before logging so that the root level
 * and file output apply.
 */
package no.dordano.fkmobile.plugin.android;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public final class LoggerConfigurator {
    private static final LogConfigurator logConfigurator = new LogConfigurator();

    private LoggerConfigurator() {}

    public static void start(Context context) {
        logConfigurator.setFileName(new File(context.getFilesDir(), "logs/fk.log").getAbsolutePath());
        logConfigurator.setFilePattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [%t] %p %c - %m%n");
        logConfigurator.setLogCatPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [%t] %p %c - %m%n");
        // Rolls the file over at 1 MiB and keeps up to 10 backups, so about 11 MiB at most.
        logConfigurator.setMaxBackupSize(10);
        logConfigurator.setMaxFileSize(1024 * 1024);
        // Every entry is flushed at once, so the latest lines survive a process kill.
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.configure();
    }
}
