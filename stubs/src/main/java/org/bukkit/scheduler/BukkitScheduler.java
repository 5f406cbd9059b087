// Part of the stand-in for the Paper API and server (see README.md): not the real API.
// Runs tasks by server ticks; the server advances it one tick at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private long currentTick;
    private final List<Task> tasks = new ArrayList<>();

    public static final class Task {
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0);
    }

    /** A delay below one tick runs on the next tick; a period of 0 runs once. */
    Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                task.runnable.run();
                task.nextRun += task.period;
                // A period of 0 runs once here; Paper repeats such a timer every tick.
                task.cancelled |= task.period <= 0;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
