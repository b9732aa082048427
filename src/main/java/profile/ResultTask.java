/*
 * Delivers one result code and its data to the diagnostics that a SampleEventBuilder built by its
 * asset constructor keeps.
 */
package profile;

import app.pilot.SampleEventBuilder;

import java.io.Serializable;

public final class ResultTask implements Runnable {
    public final SampleEventBuilder builder;
    public final int code;
    public final Serializable data;

    public ResultTask(SampleEventBuilder builder, int code, Serializable data) {
        this.builder = builder;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        ((ProfileDiagnostics) builder.lastPowerState).onResult(code, data);
    }
}
