/*
 * The device's private state document: one JSON object kept in the app's no-backup storage. It
 * holds the sensor's identity and tokens, the binding, and the transport keys and counters.
 * getState (also snapshot) returns a copy of the current document; submit applies one update to a
 * copy under a lock and writes the result atomically, so a throwing update leaves the document
 * unchanged.
 */
package app.state;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DeviceState {
    private final AtomicFile file;
    private JSONObject document;

    public DeviceState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "device-state.json"));
    }

    public synchronized JSONObject getState() {
        try {
            if (document == null) {
                document = file.getBaseFile().exists()
                    ? new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)) : new JSONObject();
            }
            return new JSONObject(document.toString());
        } catch (Exception e) {
            throw new IllegalStateException("private_storage", e);
        }
    }

    public JSONObject snapshot() {
        return getState();
    }

    public synchronized void submit(Function1<? super JSONObject, ?> update) {
        JSONObject next = getState();
        update.invoke(next);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(next.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw new IllegalStateException("private_storage", e);
        }
        document = next;
    }
}
