package app.lamp.ui;

/**
 * A piece of work that DeferredRunTask runs when it is posted.
 */
interface TaskRunner {
    void execute();
}
