/*
 * Optional timing instrumentation that logs elapsed milliseconds only when constructed with
 * profiling on; otherwise every method returns at once. startMeasurement must run before
 * checkpoint or endMeasurement, because it creates the checkpoint stack that each stamp compares
 * against its latest entry. A separate per-table tally adds up query creation and injection times,
 * each measured from the last startTemp call, and endTable logs both totals.
 */
package no.dordano.fkmobile.plugin.android;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;

import no.dordano.fkmobile.plugin.android.util.Log;

public class ProfileHelper {
    private static final String TAG = "ProfileHelper";

    private Deque<Checkpoint> checkpoints;
    private Date startTime;
    private boolean isProfiling;

    private String tableName;
    private Date tempTime;
    private long injectTime;
    private long createTime;

    public ProfileHelper(boolean isProfiling) {
        this.isProfiling = isProfiling;
    }

    public void startMeasurement() {
        if (!isProfiling) {
            return;
        }

        checkpoints = new ArrayDeque<>();
        Checkpoint start = new Checkpoint("Start");
        startTime = start.time;
        checkpoints.push(start);
    }

    public void checkpoint(String name, boolean stamp) {
        if (!isProfiling) {
            return;
        }

        Checkpoint checkpoint = new Checkpoint(name);

        if (stamp) {
            // Pop then push just peeks at the latest checkpoint; example: previous at 1000 ms and
            // now at 1250 ms logs 250 ms.
            Checkpoint prev = checkpoints.pop();
            Log.debug(TAG, "{} ms between {} and {}",
                    checkpoint.time.getTime() - prev.time.getTime(), prev.name, checkpoint.name);
            checkpoints.push(prev);
        }

        checkpoints.push(checkpoint);
    }

    public void endMeasurement(boolean stamp) {
        if (!isProfiling) {
            return;
        }

        Checkpoint end = new Checkpoint("End");
        Date endTime = end.time;

        if (stamp) {
            Checkpoint prev = checkpoints.pop();
            Log.debug(TAG, "{} ms between {} and {}",
                    end.time.getTime() - prev.time.getTime(), prev.name, end.name);
            checkpoints.push(prev);

            // The total is measured from the Start checkpoint rather than the latest one, and is
            // logged only when stamp is true.
            Log.debug(TAG, "Total time from start to end: {} ms", endTime.getTime() - startTime.getTime());
        }

        checkpoints.push(end);
    }

    public void startTable(String tableName) {
        if (!isProfiling) {
            return;
        }

        this.tableName = tableName;
        // Totals reset for each table, so endTable reports only time added since this call.
        createTime = 0;
        injectTime = 0;
    }

    public void startTemp() {
        if (!isProfiling) {
            return;
        }

        tempTime = Calendar.getInstance().getTime();
    }

    public void addToQueryCreation() {
        if (!isProfiling) {
            return;
        }

        Date endTime = Calendar.getInstance().getTime();
        // Query creation and injection share tempTime, so startTemp must run before each measured
        // interval or an earlier start time is reused.
        createTime += endTime.getTime() - tempTime.getTime();
    }

    public void addToQueryInjection() {
        if (!isProfiling) {
            return;
        }

        Date endTime = Calendar.getInstance().getTime();
        injectTime += endTime.getTime() - tempTime.getTime();
    }

    public void endTable() {
        if (!isProfiling) {
            return;
        }

        Log.debug(TAG, "{} table finished, total QueryCreate time: {} ms, total QueryInject time: {} ms",
                tableName, createTime, injectTime);
    }

    private static class Checkpoint {
        public String name;
        public Date time;

        public Checkpoint(String name) {
            this.name = name;
            this.time = Calendar.getInstance().getTime();
        }
    }
}
