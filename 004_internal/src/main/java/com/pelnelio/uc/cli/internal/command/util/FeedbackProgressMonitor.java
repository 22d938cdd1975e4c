/*
 * Draws a text progress bar on CLI output. beginTask stores the total and prints an empty frame of
 * NTH (50) spaces, then opens the bar line; worked feeds internalWorked, which adds to a running
 * total and prints one '=' per newly reached column, closing the bar at the end. Names, subtasks
 * and done() print nothing.
 */
package com.pelnelio.uc.cli.internal.command.util;

import com.pelnelio.uc.cli.internal.model.ICliOutput;

import org.eclipse.core.runtime.IProgressMonitor;

public class FeedbackProgressMonitor implements IProgressMonitor {

    private static final int NTH = 50;

    public FeedbackProgressMonitor(ICliOutput feedback) {
        this.feedback = feedback;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        this.totalWork = totalWork;
        feedback.out().println("[" + " ".repeat(NTH) + "]");
        feedback.out().print("[");
    }

    @Override
    public void done() {
    }

    @Override
    public void internalWorked(double work) {
        worked += work;
        int futureNth = calcPart();
        // One '=' is printed for each column the step crosses, up to the end of the frame.
        if (futureNth > pastNth) {
            feedback.out().print("=".repeat(Math.min(futureNth, NTH) - Math.min(pastNth, NTH)));
            pastNth = futureNth;
            if (futureNth >= NTH) {
                feedback.out().println("]");
            }
        }
    }

    private int calcPart() {
        // Columns reached = worked / totalWork * 50, truncated: with totalWork 200 and 30 done,
        // 7.5 becomes 7.
        return (int) ((worked / (double) totalWork) * NTH);
    }

    @Override
    public boolean isCanceled() {
        return cancelled;
    }

    @Override
    public void setCanceled(boolean value) {
        // The message prints for any value, false included; the flag is only reported back through
        // isCanceled.
        feedback.out().println("Cancellation Requested");
        this.cancelled = value;
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
        internalWorked(work);
    }

    /**
     * Defaults to 100 so work reported before beginTask still scales.
     */
    private int totalWork = 100;

    private double worked = 0;

    private int pastNth = 0;

    private boolean cancelled;

    private final ICliOutput feedback;
}
