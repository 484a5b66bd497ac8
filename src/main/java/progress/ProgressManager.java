/*
 * A process-wide registry of ProgressTask objects. createTask gives each task a random UUID id and
 * registers it, and find returns it by that id. The concurrent map lets worker and request threads
 * create and look up tasks at the same time. The code shown never removes a task.
 */
package progress;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the running tasks by id, so that a later request can ask how a task ended.
 */
public class ProgressManager {
    private static final ProgressManager instance = new ProgressManager();

    private final Map<String, ProgressTask> tasks = new ConcurrentHashMap<>();

    public static ProgressManager getInstance() {
        return instance;
    }

    public ProgressTask createTask() {
        ProgressTask task = new ProgressTask(UUID.randomUUID().toString());
        tasks.put(task.getId(), task);
        return task;
    }

    /**
     * Returns null for an unknown id.
     */
    public ProgressTask find(String id) {
        // ConcurrentHashMap.get throws on a null key, so null is handled first.
        return id == null ? null : tasks.get(id);
    }
}
