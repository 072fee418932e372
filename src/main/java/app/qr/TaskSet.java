package app.qr;

import app.task.Task;

/**
 * Holds three task references; nothing here fills or checks them, so any may be null.
 */
public class TaskSet {
    public Task first;
    public Task second;
    public Task third;
    // This set of code pulls in 3 tasks.
}
