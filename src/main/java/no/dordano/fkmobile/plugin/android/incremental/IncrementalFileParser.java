package no.dordano.fkmobile.plugin.android.incremental;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.util.FkGson;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Parser for incremental update files to deserialize the json content
 */
public final class IncrementalFileParser {

    /**
     * Private constructor to hide the implicit public one
     */
    private IncrementalFileParser() {
    }

    /**
     * Parse the incremental update file on the given filepath
     *
     * @param filePath The path to the unzipped incremental update file
     * @return The parsed incremental update file
     * @throws IOException if the file cannot be read
     */
    public static IncrementalUpdateFile parse(final String filePath) throws IOException {
        // try-with-resources closes the file stream after parsing. The stream overload itself
        // never closes its input.
        try (InputStream inputStream = new FileInputStream(Utils.getFile(filePath))) {
            return parse(inputStream);
        }
    }

    /**
     * Parse the given inputStream into an incremental update file object
     *
     * @param inputStream The inputStream connected to the file to parse
     * @return The parsed incremental update file
     */
    public static IncrementalUpdateFile parse(final InputStream inputStream) {
        // Decodes as UTF-8 regardless of the platform default charset.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        final Gson gson = FkGson.getInstance();
        final IncrementalUpdateFile file = gson.fromJson(reader, IncrementalUpdateFile.class);

        // Every date is normalised through Utils.getDateString. A missing date becomes a fixed
        // epoch string instead of null.
        file.dbDate = parseDate(file.dbDate);
        file.revisionDate = parseDate(file.revisionDate);
        file.displayDate = parseDate(file.displayDate);

        // Both tables and each table's operations must be non-null lists. Empty lists are simply
        // skipped.
        for (final TableUpdate tableUpdate : file.tables) {
            for (final SqlOperation operation : tableUpdate.operations) {
                // Compares against the enum name as a raw string, so the type must match exactly,
                // including case. Only UPDATE data may carry content diffs.
                if (!OperationType.UPDATE.name().equals(operation.type)) {
                    continue;
                }

                // convert raw map values of update operations into content diffs
                for (int i = 0; i < operation.data.size(); i++) {
                    Object data = operation.data.get(i);
                    // A nested JSON object inside a List<Object> arrives as a Map. It is written
                    // back to JSON and read again as a ContentDiff. Plain values and nulls stay as
                    // they are.
                    if (data instanceof Map) {
                        StringBuilder jsonString = new StringBuilder();
                        gson.toJson(data, jsonString);
                        ContentDiff contentDiff = gson.fromJson(jsonString.toString(), ContentDiff.class);
                        // Replaces the value in place so data stays aligned by index with the
                        // operation's columns. The list must be mutable.
                        operation.data.set(i, contentDiff);
                    }
                }
            }
        }

        return file;
    }

    /**
     * Converts the given date string or returns with some constant date if it is null
     *
     * @param date The date string to parse
     * @return The parsed date or the backup date
     */
    private static String parseDate(final String date) {
        // Only a null date takes the constant. Any other value is converted by
        // Utils.getDateString.
        return date == null ? FKMobileConstants.DEFAULT_VALUE_DATE : Utils.getDateString(date);
    }
}
