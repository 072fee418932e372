/*
 * Callback contract: the single action a task runs when invoked.
 */
package app.task.handler;

/**
 * The work a callback task hands over when it runs.
 */
public interface TaskHandler {

    void handle();
}
