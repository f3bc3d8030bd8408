/*
 * Turns the rows written during a "varsel" module update into notices for the user.
 * onUpdateStarted empties all four lists, onIncrementalOperation buffers rows as they arrive, and
 * a finish callback filters the buffered rows through the module and system databases into alerts
 * and varsels. A varsel flagged isAlert is kept on its own merits, while any other varsel is kept
 * only when one of its varenummers is among the user's drugs. When anything was kept, a foreground
 * update fires a JavaScript event, and a background update posts one system notification listing
 * the heads.
 */
package no.dordano.fkmobile.plugin.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.entity.module.Varsel;
import no.dordano.fkmobile.plugin.android.entity.module.VarselReference;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.incremental.OperationType;
import no.dordano.fkmobile.plugin.android.incremental.TableUpdate;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class VarselUpdateProcessor implements UpdateProcessor {

    private final static String TAG = VarselUpdateProcessor.class.getSimpleName();

    private final static String MODULE_VARSEL = "varsel";

    private FKPluginHandler fkPluginHandler;

    /**
     * Varsel rows buffered during the current update; onFullUpdateFinished replaces this list with
     * every varsel in the module database.
     */
    private List<Varsel> newVarsels;

    /**
     * VARSEL_REFERENCE rows buffered the same way, each with a varselFkId and a comma-separated
     * varenummers string.
     */
    private List<VarselReference> newDrugs;

    /**
     * Output of collectVarselsForNotification, read by createNotification: alerts holds alert
     * varsels and varsels holds varsels matched through the user's drugs.
     */
    private List<Varsel> alerts;

    private List<Varsel> varsels;


    public VarselUpdateProcessor() {
        this.fkPluginHandler = FKPluginHandler.getInstance();
        this.newVarsels = new ArrayList<>();
        this.newDrugs = new ArrayList<>();
        this.alerts = new ArrayList<>();
        this.varsels = new ArrayList<>();
    }

    @Override
    public void onUpdateStarted(UpdateType updateType, String moduleId) {
        // alerts and varsels are emptied only here, so this call must precede each pass or results
        // from an earlier pass would be notified again.
        newVarsels.clear();
        newDrugs.clear();
        alerts.clear();
        varsels.clear();
    }

    @Override
    public void onIncrementalOperation(UpdateType updateType, String moduleId, TableUpdate tableUpdate, OperationType operationType, Cursor cursor) {
        if (MODULE_VARSEL.equals(moduleId)) {
            // Deletes and rows from other tables or modules are ignored; only inserted references
            // and inserted or updated varsels can produce a new notice.
            if ("VARSEL_REFERENCE".equals(tableUpdate.name) && operationType == OperationType.INSERT) {
                newDrugs.add(VarselReference.parseEntity(cursor));
            } else if ("VARSEL".equals(tableUpdate.name) && (operationType == OperationType.INSERT || operationType == OperationType.UPDATE)) {
                newVarsels.add(Varsel.parseEntity(cursor));
            }
        }
    }

    @Override
    public void onIncrementalUpdateFinished(UpdateType updateType, ModuleDatabase moduleDatabase) {
        // A failure while filtering is written to both the log and the download log but does not
        // stop the notification step, which then uses whatever was collected before the exception.
        try {
            collectVarselsForNotification(moduleDatabase);
        } catch (Exception e) {
            MsgPair errorMessage = Utils.format(Messages.ERROR_WHILE_CHECKING_DRUGS, e);
            Log.error(TAG, errorMessage, e);
            FKPluginHandler.getInstance().getDownloadLogService().insertLog(updateType, ResponseStatus.FAILED, errorMessage);
        }
        createNotification(updateType);
    }

    @Override
    public void onFullUpdateFinished(UpdateType updateType, String moduleId) {
        if (MODULE_VARSEL.equals(moduleId)) {
            // A full update has no per-row stream, so every varsel and reference now in the module
            // database is treated as new and filtered only by the checks in
            // collectVarselsForNotification; unlike the incremental path, exceptions here are not
            // caught.
            ModuleDatabase moduleDatabase = fkPluginHandler.getModuleDatabaseRegistry().getDatabase(MODULE_VARSEL);
            this.newVarsels = moduleDatabase.getVarsels();
            this.newDrugs = moduleDatabase.getVarselReferences();
            collectVarselsForNotification(moduleDatabase);
            createNotification(updateType);
        }
    }

    private void collectVarselsForNotification(ModuleDatabase moduleDatabase) {
        // Collect new important varsels
        HashSet<String> alertFkIds = new HashSet<>();
        // An alert is kept once per fkId, only if the system database has no alerted record for
        // that fkId with a null varenummer and the varsel is not expired.
        for (Varsel varsel : newVarsels) {
            if (varsel.isAlert && !alertFkIds.contains(varsel.fkId) &&
                    !isVarenummerVarselFkIdExistInAlertedDrugs(null, varsel.fkId) &&
                    isVarselNotExpired(varsel.fkId, moduleDatabase)) {
                alerts.add(varsel);
                alertFkIds.add(varsel.fkId);
                Log.debug(TAG, "New important varsel arrived: {}", varsel.fkId);
            }
        }

        // Collect new non important varsels
        HashSet<String> varselFkIds = new HashSet<>();
        // A reference is skipped when its varsel was already taken as an alert or as a varsel;
        // otherwise its varsel, fetched by fkId from the module database, is added at most once.
        for (VarselReference varselReference : newDrugs) {
            String varselFkId = varselReference.varselFkId;
            if (!alertFkIds.contains(varselFkId) && !varselFkIds.contains(varselFkId)) {
                // Varenummers are tried in order: for "111,222" where only 222 is a user drug, 111
                // fails the first check and 222 adds the varsel if that pair was not yet alerted
                // and the varsel is unexpired.
                String[] varenummers = varselReference.varenummers.split(",");
                for (String varenummer : varenummers) {
                    if (isVarenummerExistInUserDrugs(varenummer) &&
                            !isVarenummerVarselFkIdExistInAlertedDrugs(varenummer, varselFkId) &&
                            isVarselNotExpired(varselFkId, moduleDatabase)) {
                        varselFkIds.add(varselFkId);
                        varsels.add(moduleDatabase.getVarselByFkId(varselFkId));
                        Log.debug(TAG, "New varsel arrived: {}", varselFkId);
                        // Stops at the first matching varenummer so one reference never adds its
                        // varsel twice.
                        break;
                    }
                }
            }
        }
    }

    private boolean isVarenummerExistInUserDrugs(String varenummer) {
        return fkPluginHandler.getSystemDb().isVarenummerExistInUserDrugs(varenummer);
    }

    private boolean isVarenummerVarselFkIdExistInAlertedDrugs(String varenummer, String varselFkId) {
        return fkPluginHandler.getSystemDb().isVarenummerVarselFkIdExistInAlertedDrugs(varenummer, varselFkId);
    }

    /**
     * True when the varsel exists and has either no dateTo or a dateTo that parses and lies after
     * now; a missing varsel, an unparsable dateTo, or a dateTo at or before now counts as expired.
     */
    private boolean isVarselNotExpired(String varselFkId, ModuleDatabase moduleDatabase) {
        Varsel varsel = moduleDatabase.getVarselByFkId(varselFkId);
        if (varsel != null) {
            if (Utils.isNullOrEmpty(varsel.dateTo)) {
                Log.debug(TAG, "Varsel not expired: {}", varselFkId);
                return true;
            } else {
                Date currentDate = Calendar.getInstance().getTime();
                Date dateTo = Utils.getDateFromMilliString(varsel.dateTo);
                if (dateTo != null && currentDate.before(dateTo)) {
                    Log.debug(TAG, "Varsel not expired: {}", varselFkId);
                    return true;
                }
            }
        }
        Log.debug(TAG, "Varsel expired: {}", varselFkId);
        return false;
    }

    private void createNotification(UpdateType updateType) {
        // Does nothing when both lists are empty.
        if (!(alerts.isEmpty() && varsels.isEmpty())) {
            // Foreground and other non-background updates only signal the web layer with the
            // varsel-db event; a system notification is built for BACKGROUND updates only.
            if (updateType != UpdateType.BACKGROUND) {
                JavaScriptBridge.fireEvent("varsel-db");
            } else {
                // Alerts are listed before varsels, each head after a newline; substring(1) drops
                // the leading one, so heads A and B give "\nA\nB" and show as "A\nB", and the
                // message is never empty here.
                StringBuilder message = new StringBuilder();
                for (Varsel varsel : alerts) {
                    appendTitle(message, varsel);
                }
                for (Varsel varsel : varsels) {
                    appendTitle(message, varsel);
                }
                // A fresh UUID tag with the fixed id 101 gives each call its own notification
                // instead of replacing the previous one, since Android identifies a notification
                // by tag and id together.
                createNotification(UUID.randomUUID().toString(), message.substring(1));
            }
        }
    }

    private void appendTitle(StringBuilder message, Varsel varsel) {
        message.append("\n");
        message.append(varsel.head);
    }

    private void createNotification(String tag, String message) {
        try {
            Context context = ContextProvider.getContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, NotificationClickActivity.class).putExtra("source", "db");
            // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the back stack once the
            // user leaves it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // A random request code keeps this PendingIntent from being matched to an earlier one,
            // since intents differing only in extras would otherwise resolve to the same
            // PendingIntent.
            int requestCode = new Random().nextInt();
            notificationManager.notify(
                    tag,
                    101,
                    NotificationHelper.createNotificationBuilder(context, notificationManager)
                            .setAutoCancel(true)
                            .setSmallIcon(ContextProvider.getResourceId("statusbaricon", "drawable"))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentTitle("Varsel fra Legemiddelverket")
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(Color.RED)
                            .setContentIntent(PendingIntent.getActivity(context, requestCode, notificationIntent, 0))
                            .build()
            );
        } catch (Exception e) {
            // Any exception while building or posting is only logged, so it never reaches the
            // update callbacks.
            Log.error(TAG, "Create notification failed", e);
        }
    }
}
