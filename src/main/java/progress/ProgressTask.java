/*
 * The state of one task, shared between the thread that reports progress and the threads that wait
 * for it or read it. All access is synchronized on the task. showMessage replaces the message and
 * done flag and wakes every waiter in await, and getResult takes a consistent snapshot of id,
 * message and done as JSON.
 */
package progress;

import app.data.ExtendedJsonObject;

import org.json.JSONException;

/**
 * The state of one task: its last message and whether it is done.
 */
public class ProgressTask {
    private final String id;
    /**
     * Starts empty, so a result requested before the first report still carries a message.
     */
    private String message = "";
    private boolean done;

    ProgressTask(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public synchronized void showMessage(String message, boolean done) {
        this.message = message;
        this.done = done;
        notifyAll();
    }

    /**
     * Returns at once when the task is done, else when it is done or the time is up.
     */
    public synchronized void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        long left;
        // The remaining time is recomputed after each wake-up, so a report that is not yet done
        // does not cut the wait short. For example, await(1000) woken after 300 ms by such a
        // report waits about 700 ms more.
        while (!done && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt returns early, just as a timeout does.
                return;
            }
        }
    }

    public synchronized ExtendedJsonObject getResult() {
        ExtendedJsonObject json = new ExtendedJsonObject();
        try {
            json.put("id", id);
            json.put("message", message);
            json.put("done", done);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
