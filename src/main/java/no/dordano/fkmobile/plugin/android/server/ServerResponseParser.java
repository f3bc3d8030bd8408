/*
 * Parses an update-server JSON reply into ApplicationUpdateResponse and rewrites each module's
 * three date strings in place, using the default date placeholder where a date is null.
 */
package no.dordano.fkmobile.plugin.android.server;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.util.FkGson;
import no.dordano.fkmobile.plugin.android.util.Utils;

/**
 * Parses JSON responses received from the server and formats date values.
 */
public final class ServerResponseParser
{
    private ServerResponseParser()
    {
    }

    /**
     * The date fields are replaced in the parsed module objects themselves, and the same response
     * object is returned.
     */
    public static ApplicationUpdateResponse parse(String json)
    {
        ApplicationUpdateResponse response = FkGson.getInstance().fromJson(json, ApplicationUpdateResponse.class);

        for (Module module : response.modules) {
            module.dbDate = parseDate(module.dbDate);
            module.revisionDate = parseDate(module.revisionDate);
            module.displayDate = parseDate(module.displayDate);
        }

        return response;
    }

    /**
     * A null date becomes DEFAULT_VALUE_DATE, and any other value is reformatted by
     * Utils.getDateString.
     */
    private static String parseDate(String date)
    {
        return date == null ? FKMobileConstants.DEFAULT_VALUE_DATE : Utils.getDateString(date);
    }
}
