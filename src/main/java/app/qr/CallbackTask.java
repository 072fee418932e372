/*
 * Wraps a TaskHandler as a Task, so running the task calls the handler's handle method and leaves
 * no result.
 */
package app.qr;

import app.task.Task;
import app.task.handler.TaskHandler;

public class CallbackTask implements Task {

    public TaskHandler target;

    public CallbackTask(TaskHandler handler) {
        this.target = handler;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public void execute() {
        // Delegates the work to the handler.
        target.handle();
    }
}
