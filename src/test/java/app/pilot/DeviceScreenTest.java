package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    @Test
    public void defaultStateRendersStatusCardAndQrButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Screen> actions = new ArrayList<>();
        DeviceScreen screen = new DeviceScreen(activity, actions::add);
        activity.setContentView(screen.root);
        View root = screen.root;
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        assertEquals("Від мережі", screen.powerLabel.getText().toString());
        assertEquals("Очікуємо перший сигнал", screen.signalLabel.getText().toString());
        assertNotNull(screen.monitorButton);
        Button qrButton = root.findViewById(2131165275);
        assertSame(screen.qrButton, qrButton);
        assertEquals("Згенерувати QR-код", qrButton.getText().toString());
        qrButton.performClick();
        assertEquals(1, actions.size());
        assertEquals(Screen.QR, actions.get(0));
    }
}
