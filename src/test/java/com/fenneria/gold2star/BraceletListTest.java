package com.fenneria.gold2star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenneria.gold2star.activity.DeviceListServerActivity;
import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;
import com.fenneria.gold2star.db.DatabaseHelper;
import com.fenneria.gold2star.model.MultiSelectionSpinner;
import com.fenneria.gold2star.model.ServerDeviceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The tag file, the bracelet table and the screen that lists it. */
@RunWith(RobolectricTestRunner.class)
public class BraceletListTest {

    static void save(String uuid, String ownerName) {
        ServerDeviceItem item = new ServerDeviceItem();
        item.setUuid(uuid);
        item.setOwnerName(ownerName);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveServerDeviceItem(item);
    }

    static DeviceListServerActivity openList(int received) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceListServerActivity.class)
                .putExtra(Constants.INTENT_NUM_BRACELETS, received);
        return Robolectric.buildActivity(DeviceListServerActivity.class, intent).setup().get();
    }

    static View row(DeviceListServerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.server_devices);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tagFileLinesAreOfferedAndTheCheckedOnesReturned() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "/LdrConfigTool/tag-files/std.tags");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "A12,1\nB34\nC56\n".getBytes());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MultiSelectionSpinner spinner = activity.findViewById(R.id.sp_tag_file);

        spinner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("C56", dialog.getListView().getAdapter().getItem(2));
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getListView().performItemClick(null, 0, 0);

        assertEquals(1, spinner.getSelectedItems().size());
        assertEquals("C56", spinner.getSelectedItems().get(0).getName());
        assertEquals("C56", spinner.getSelectedItem());
    }

    @Test
    public void databaseUpdatesAnExistingUuidAndRemoves() {
        DatabaseHelper dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        save("11:11", "Anna");
        save("22:22", "Bob");
        save("11:11", "Ada");
        ArrayList<ServerDeviceItem> items = dbHelper.getServerDeviceItems();
        assertEquals(2, items.size());
        assertEquals("11:11", items.get(0).getUuid());
        assertEquals("Ada", items.get(0).getOwnerName());

        dbHelper.removeServerDeviceItem("11:11");
        items = dbHelper.getServerDeviceItems();
        assertEquals(1, items.size());
        assertEquals("Bob", items.get(0).getOwnerName());
    }

    @Test
    public void listShowsSavedBraceletsNumberedFromOne() {
        save("11:11", "Anna");
        save("22:22", "Bob");
        DeviceListServerActivity activity = openList(3);
        assertEquals("Received Num - 3", ((TextView) activity.findViewById(R.id.txt_received_num)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoneDevices).getVisibility());
        View second = row(activity, 1);
        assertEquals("2", text(second, R.id.tvId));
        assertEquals("Bob", text(second, R.id.tvName));
        assertEquals("22:22", text(second, R.id.tvAddress));
    }

    @Test
    public void emptyTableShowsNoneDevices() {
        assertEquals(View.VISIBLE, openList(0).findViewById(R.id.tvNoneDevices).getVisibility());
    }

    @Test
    public void tickingPastTenBraceletsDisablesSend() {
        save("11:11", "Anna");
        save("22:22", "Bob");
        DeviceListServerActivity activity = openList(9);
        View send = activity.findViewById(R.id.btn_send);
        View first = row(activity, 0);
        first.findViewById(R.id.llDeviceContainer).performClick();
        assertTrue(send.isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());

        row(activity, 1).findViewById(R.id.llDeviceContainer).performClick();
        assertFalse(send.isEnabled());
        assertEquals(Constants.TOMANY, ShadowToast.getTextOfLatestToast());

        first.findViewById(R.id.llDeviceContainer).performClick();
        assertTrue(send.isEnabled());
    }

    @Test
    public void scrolledRowShowsAndTogglesItsOwnBracelet() {
        save("11:11", "Anna");
        save("22:22", "Bob");
        DeviceListServerActivity activity = openList(9);
        ListView list = activity.findViewById(R.id.server_devices);
        View view = row(activity, 0);
        view.findViewById(R.id.llDeviceContainer).performClick();

        // The list hands Anna's row on to Bob when it scrolls.
        list.getAdapter().getView(1, view, list);
        assertFalse(((CheckBox) view.findViewById(R.id.cbSelect)).isChecked());
        view.findViewById(R.id.llDeviceContainer).performClick();
        assertFalse(activity.findViewById(R.id.btn_send).isEnabled());
        list.getAdapter().getView(0, view, list);
        assertTrue(((CheckBox) view.findViewById(R.id.cbSelect)).isChecked());
    }
}
