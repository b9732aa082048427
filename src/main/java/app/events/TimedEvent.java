/*
 * An event type with the time it happened, as TransportUtils.toEventBundles reads it.
 */
package app.events;

public final class TimedEvent {
    public final int type;
    public final long timestamp;

    public TimedEvent(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
