package com.fenneria.gold2star;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.fenneria.gold2star.activity.DeviceListServerActivity;
import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;
import com.fenneria.gold2star.db.DatabaseHelper;
import com.fenneria.gold2star.model.ServerDeviceItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The bracelet side from MainActivity: bracelets are simulated with Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BraceletTest {

    private MainActivity activity;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans, finds these devices and waits for the scan to end. */
    private void scan(BluetoothDevice... found) {
        click(R.id.btn_scan);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            for (BluetoothDevice device : found)
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Picks the device at this position of the scan dialog; it connects and offers the service. */
    private void pick(BluetoothDevice device, int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(MainActivity.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        tx = new BluetoothGattCharacteristic(MainActivity.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(MainActivity.CCCD_UUID, 0));
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    private void answer(String text) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, text.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsTheDevicesAndConnectsThePickedOne() {
        BluetoothDevice named = device("AA:BB:CC:DD:EE:01");
        shadowOf(named).setName("Band");
        BluetoothDevice second = device("AA:BB:CC:DD:EE:02");
        scan(named, second, named);
        assertArrayEquals(new CharSequence[]{"Band", "AA:BB:CC:DD:EE:02"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        pick(second, 1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(Constants.BRACELETCONNECTED, ShadowToast.getTextOfLatestToast());

        click(R.id.btn_disconnect);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void scanFindingNothingSaysSo() {
        scan();
        assertEquals(Constants.NOBRACELETFOUND, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandsAndDialogValuesAreWrittenToTheBracelet() {
        BluetoothDevice bracelet = device("AA:BB:CC:DD:EE:01");
        scan(bracelet);
        pick(bracelet, 0);
        click(R.id.btnmov_test_on);
        assertEquals("MOV TEST=ON", written());

        click(R.id.btn_cli_msg4);
        assertEquals(Constants.SETOWNER, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        LdrTest.enter("Anna");
        assertEquals("OWNER=Anna", written());
        click(R.id.btnmov_timeout_set);
        LdrTest.enter("60");
        assertEquals("MOVEMENT TIMEOUT=60", written());

        click(R.id.btn_disconnect);
        click(R.id.btn_cli_msg5);
        assertEquals(Constants.CONNECTBRACELET, ShadowToast.getTextOfLatestToast());
        assertEquals("MOVEMENT TIMEOUT=60", written());
    }

    @Test
    public void ownerAnswersAreSavedByTheBraceletsAddress() {
        BluetoothDevice first = device("AA:BB:CC:DD:EE:01");
        scan(first);
        pick(first, 0);
        click(R.id.easygetkeysetname);
        assertEquals("OWNER?", written());
        answer("Anna");
        click(R.id.btn_disconnect);

        BluetoothDevice second = device("AA:BB:CC:DD:EE:02");
        scan(second);
        pick(second, 0);
        click(R.id.btn_cli_msg3);
        answer("Bob");
        answer("Not an owner");
        assertEquals("Not an owner", ShadowToast.getTextOfLatestToast());

        DeviceListServerActivity list = BraceletListTest.openList(0);
        assertEquals("Anna", BraceletListTest.text(BraceletListTest.row(list, 0), R.id.tvName));
        assertEquals("AA:BB:CC:DD:EE:02", BraceletListTest.text(BraceletListTest.row(list, 1), R.id.tvAddress));

        click(R.id.btn_cli_msg3);
        answer("Bea");
        ArrayList<ServerDeviceItem> items = new DatabaseHelper(activity).getServerDeviceItems();
        assertEquals(2, items.size());
        assertEquals("Bea", items.get(1).getOwnerName());
    }
}
