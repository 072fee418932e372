/*
 * Contract for a runnable unit of work that may leave a result.
 */
package app.task;

/**
 * A unit of work that can be run and may leave a result.
 */
public interface Task {

    void execute();

    Object getResult();
}
