/*
 * Boots MainActivity and checks its wiring: recreating it leaves the registered receiver count
 * unchanged, the title and three fragments are in place, and every Button found through the R.id
 * fields has a click listener. It then checks that, without granted Bluetooth permissions, a scan
 * click asks for BLUETOOTH_SCAN instead of starting a scan.
 */
package com.fenneria.gold2star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import android.view.View;
import android.widget.Button;

import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Starts the app: MainActivity with its three panels, every button wired. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensMainActivityWithItsThreePanels() throws IllegalAccessException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The baseline the recreated activity must match; a higher count would mean the destroyed
        // panels left receivers registered.
        int receivers = shadowOf(controller.get().getApplication()).getRegisteredReceivers().size();
        // Turning the screen builds the panels again; the old ones' receivers go with them.
        MainActivity activity = controller.recreate().get();
        assertEquals(receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertEquals(Constants.APPNAME, activity.getTitle().toString());
        assertEquals(3, activity.getFragmentManager().getFragments().size());
        int buttons = 0;
        // getInt(null) reads each static id. Ids not in this layout give null, which the
        // instanceof test skips.
        for (Field id : R.id.class.getFields()) {
            View view = activity.findViewById(id.getInt(null));
            if (view instanceof Button) {
                // The field name is the failure message, so a failure names the unwired button.
                assertTrue(id.getName(), view.hasOnClickListeners());
                buttons++;
            }
        }
        // Adding or removing a button in the panels changes this count.
        assertEquals(70, buttons);

        // Without the Bluetooth permissions a scan asks for them first.
        activity.findViewById(R.id.btn_scan).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
        // No registered callback means the scan did not start.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
