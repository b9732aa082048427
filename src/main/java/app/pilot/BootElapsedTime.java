package app.pilot;

/** A point in time: the elapsed realtime on one boot, named by its boot id. */
public final class BootElapsedTime {
    public final long elapsed;
    public final String bootId;

    public BootElapsedTime(long elapsed, String bootId) {
        this.elapsed = elapsed;
        this.bootId = bootId;
    }
}
