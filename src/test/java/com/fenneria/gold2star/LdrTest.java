/*
 * Drives MainActivity's LDR link under Robolectric. Setup advertises, replaces the GATT server's
 * binder service with a proxy that records each notification payload, and connects a fake remote
 * device. Tests press buttons through click, let the device reply through answer, which writes to
 * the RX characteristic, and read what went out through sent, which drains the recorded payloads.
 * Each helper idles the main looper so posted work finishes before the next assertion. Calling
 * sent between commands keeps one command's output from mixing with the next.
 */
package com.fenneria.gold2star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenneria.gold2star.activity.DeviceListServerActivity;
import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The LDR side from MainActivity: the LDR is simulated on the GATT server's shadow, and the
 * notifications sent to it are caught on the server's hidden Bluetooth service.
 */
@RunWith(RobolectricTestRunner.class)
public class LdrTest {

    /**
     * Payloads caught by the proxy, in send order; sent() concatenates and clears them.
     */
    private final List<byte[]> notifications = new ArrayList<>();
    private MainActivity activity;
    private BluetoothGattServer server;
    private BluetoothDevice ldr;

    @Before
    public void advertiseAndConnectTheLdr() throws Exception {
        // The scan, connect and advertise permissions are granted first, so the advertise click
        // below goes ahead instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        activity = Robolectric.setupActivity(MainActivity.class);
        click(R.id.btn_advertise);
        // The server is created by the advertise click, so it can only be read after that click.
        server = ReflectionHelpers.getField(activity, "gattServer");
        Class<?> gatt = Class.forName("android.bluetooth.IBluetoothGatt");
        // Every IBluetoothGatt call lands here. sendNotification's fifth argument is the payload:
        // it is stored and the call answers 0. Any other method answers null. add always returns
        // true, so only the method name decides the branch.
        ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(gatt.getClassLoader(), new Class<?>[]{gatt},
                (proxy, method, args) -> method.getName().equals("sendNotification") && notifications.add((byte[]) args[4]) ? 0 : null));
        ReflectionHelpers.setField(server, "mServerIf", 1);
        ldr = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The activity sees this device as connected; after notifyDisconnection it refuses to send
        // (see the toast check below).
        shadowOf(server).notifyConnection(ldr);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates the LDR writing text to the RX characteristic with request id 1, offset 0 and no
     * response needed, then lets the activity's handling run.
     */
    private void answer(String text) {
        shadowOf(server).notifyOnCharacteristicWriteRequest(ldr, 1,
                server.getService(MainActivity.SERVICE_UUID).getCharacteristic(MainActivity.RX_UUID),
                false, false, 0, text.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the fragments split at 20 bytes back into one string. With nothing captured it returns
     * "".
     */
    private String sent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] notification : notifications)
            out.writeBytes(notification);
        notifications.clear();
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Fills the latest dialog's EditText and confirms it with the positive button.
     */
    static void enter(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the spinner's choices at these positions in its dialog; returns all its choices. */
    private List<Object> check(int spinnerId, int... positions) {
        // Clicking a Spinner opens its choices in an AlertDialog; item clicks there tick the
        // positions.
        activity.findViewById(spinnerId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int position : positions)
            dialog.getListView().performItemClick(null, position, position);
        List<Object> choices = new ArrayList<>();
        // Reads every adapter item, not only the ticked ones, so calling it with no positions just
        // lists the spinner.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            choices.add(dialog.getListView().getAdapter().getItem(i));
        return choices;
    }

    @Test
    public void advertisesTheServiceAndBroadcastsItsState() {
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceUuids().contains(new ParcelUuid(MainActivity.SERVICE_UUID)));
        boolean advertised = false;
        // Any one broadcast with the action and a true extra is enough; earlier false states are
        // ignored.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            advertised |= "com.goldstar.config.ACTION_ADVERTISE_STATE".equals(intent.getAction())
                    && intent.getBooleanExtra("advertise_state", false);
        assertTrue(advertised);
    }

    @Test
    public void plainCommandGoesOutInNotificationsOfTwentyBytes() {
        click(R.id.btnIR_Detect_Indicate_On);
        // The command is 21 bytes, so it goes out as a 20-byte notification plus a 1-byte one.
        assertEquals(2, notifications.size());
        assertEquals(20, notifications.get(0).length);
        assertEquals("IR DETECT INDICATE=ON", sent());

        shadowOf(server).notifyDisconnection(ldr);
        click(R.id.btn_msg3);
        assertEquals(Constants.CONNECTLDR, ShadowToast.getTextOfLatestToast());
        // While disconnected, only a toast is shown and nothing is notified.
        assertEquals("", sent());
    }

    @Test
    public void valueDialogSendsTheTitleUpToItsEqualsAndTheValue() {
        click(R.id.btnoutputtime_set);
        assertEquals(Constants.SETOUTPUTTIME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        enter("5");
        assertEquals("Output time=5", sent());

        click(R.id.btnbletxdelay_set);
        // An empty value sends nothing.
        enter("");
        assertEquals("", sent());
    }

    @Test
    public void checkedTagsGoOutAsFragmentServerBuildsThem() {
        // A bracketed reply fills the file-tag spinner with A12 and B34.
        answer("[A12\r\nB34]");
        click(R.id.btn_msg12);
        // No tag is ticked yet, so the add command sends nothing.
        assertEquals("", sent());
        check(R.id.sp_tag_file, 0, 1);
        click(R.id.btn_msg12);
        // Each ticked tag is followed by a comma, a NUL and a newline.
        assertEquals("BRACELET ADD=A12,\0\nB34,\0\n", sent());
        click(R.id.btnemergency_add);
        // Emergency add sends only the first ticked tag, A12.
        assertEquals("EMERGENCY ADD=A12,\0\n", sent());

        click(R.id.btn_msg2);
        // Drops btn_msg2's request so the next assertion sees only the delete command.
        sent();
        // Text after a comma inside a braced entry is dropped, giving tags A1 and B2.
        answer("{A1,x\rB2\r}");
        check(R.id.sp_tag_ldr, 0, 1);
        click(R.id.btn_msg4);
        assertEquals("BRACELET DEL=A1,\0\nB2,\0\n", sent());
    }

    @Test
    public void answersAreRoutedByTheCommandAwaitingThem() {
        click(R.id.btnlang);
        assertEquals("LANGUAGE?", sent());
        answer("FRENCH");
        // FRENCH selects position 2 of the language spinner.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.sp_language)).getSelectedItemPosition());

        click(R.id.btn_msg2);
        answer("{A1\rB2\r}");
        assertEquals(List.of("A1", "B2"), check(R.id.sp_tag_ldr));

        // The bracketed reply comes with no new command and still lands in the file-tag spinner.
        answer("[A12\r\nB34]");
        assertEquals(List.of("A12", "B34"), check(R.id.sp_tag_file));

        click(R.id.btn_msg1);
        answer("3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListServerActivity.class.getName(), started.getComponent().getClassName());
        // The count replied to btn_msg1 becomes the bracelet-count extra of the started list.
        assertEquals(3, started.getIntExtra(Constants.INTENT_NUM_BRACELETS, -1));

        answer("3");
        // The command was already answered, so the same reply is only shown as a toast.
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void programDoorSendsTheTickedBracelets() {
        BraceletListTest.save("11:22:33:44:55:01", "Anna");
        BraceletListTest.save("11:22:33:44:55:02", "Bob");
        click(R.id.easyprogramdoor);
        assertEquals("BRACELET NUM?", sent());
        // Replying 0 to the count request opens the bracelet list, built here from the intent the
        // activity started.
        answer("0");
        DeviceListServerActivity list = Robolectric.buildActivity(DeviceListServerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        BraceletListTest.row(list, 0).findViewById(R.id.llDeviceContainer).performClick();
        BraceletListTest.row(list, 1).findViewById(R.id.llDeviceContainer).performClick();
        list.findViewById(R.id.btn_send).performClick();
        // Each ticked bracelet goes out as its own command, its address prefixed with +, and ends
        // up in the same captured notifications.
        assertEquals("BRACELET LIST=+11:22:33:44:55:01BRACELET LIST=+11:22:33:44:55:02", sent());

        click(R.id.easyprogramwhitelistdoor);
        assertEquals("BRACELET ERASE ALL", sent());
        answer("OK");
        // Replying OK to the erase opens the list with a count of 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra(Constants.INTENT_NUM_BRACELETS, -1));
    }
}
