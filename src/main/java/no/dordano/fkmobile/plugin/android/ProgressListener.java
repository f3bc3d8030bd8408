/*
 * Callback pair reporting a step total, then each completed step.
 */
package no.dordano.fkmobile.plugin.android;

public interface ProgressListener {

    void started(int totalSteps);

    void workDone(String operation, int completedSteps);
}
