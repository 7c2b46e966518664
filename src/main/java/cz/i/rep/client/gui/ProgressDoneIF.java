/*
 * A callback through which a long operation reports a label and a progress value.
 */
package cz.i.rep.client.gui;

/**
 * Receives the progress of a long operation.
 */
public interface ProgressDoneIF {

    void progressDone(String text, int progress);
}
