// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event can be cancelled here; in Bukkit only Cancellable ones can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
