/*
 * Lists the server devices stored in the database as checkable rows and sends each chosen device's
 * uuid to clients through the main activity. onCreate loads the devices and looks up the main
 * activity, then populateList reads how many bracelets were already received from the launching
 * intent and attaches the adapter. The rows and the activity share selectedDeviceList: checkbox
 * listeners add or remove entries, and Send walks that list. Send is disabled whenever the
 * received count plus the selected count exceeds ten.
 */
package com.fenneria.gold2star.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenneria.gold2star.R;
import com.fenneria.gold2star.constant.Constants;
import com.fenneria.gold2star.db.DatabaseHelper;
import com.fenneria.gold2star.model.ServerDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceListServerActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvNoneDevices;
    private TextView tvReceivedNum;
    private ListView listDevices;
    private Button btnSend;
    private Button btnAbort;

    private DeviceAdapter deviceAdapter;
    private ArrayList<ServerDeviceItem> dbServerDeviceList;
    private DatabaseHelper dbHelper;
    /**
     * Taken from MainActivity's static accessor; when it is null, pressing Send does nothing.
     */
    private MainActivity mainActivityInstance = null;

    /**
     * Count of bracelets already received, read from the intent and defaulting to 0; it counts
     * toward the limit of ten.
     */
    private int receivedNum = 0;
    /**
     * Filled and emptied by the row checkboxes; Send sends one message per entry.
     */
    private ArrayList<ServerDeviceItem> selectedDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_server);

        tvReceivedNum = findViewById(R.id.txt_received_num);
        tvNoneDevices = findViewById(R.id.tvNoneDevices);
        listDevices = findViewById(R.id.server_devices);
        btnSend = findViewById(R.id.btn_send);
        btnAbort = findViewById(R.id.btn_abort);

        btnSend.setOnClickListener(this);
        btnAbort.setOnClickListener(this);

        dbHelper = new DatabaseHelper(this);
        dbServerDeviceList = dbHelper.getServerDeviceItems();
        selectedDeviceList = new ArrayList<>();
        mainActivityInstance = MainActivity.getMainActivityInstance();

        populateList();
    }

    private void populateList(){

        Intent intent = getIntent();
        receivedNum = intent.getIntExtra(Constants.INTENT_NUM_BRACELETS,0);
        tvReceivedNum.setText("Received Num - "+receivedNum);
        // With 11 received, Send starts disabled and stays disabled, because any selection keeps
        // the total above ten.
        if (receivedNum>10){
            btnSend.setEnabled(false);
        }

        // An empty list only reveals the notice; the adapter is still attached with zero rows.
        if (dbServerDeviceList.size()==0){
            tvNoneDevices.setVisibility(View.VISIBLE);
        }

        deviceAdapter = new DeviceAdapter(this,dbServerDeviceList);
        listDevices.setAdapter(deviceAdapter);
    }

    /**
     * Removes every entry with a matching uuid.
     */
    private void removeSelectedItemByUuid(String uuid){

        for (int i=0;i<selectedDeviceList.size();i++){
            if (selectedDeviceList.get(i).getUuid().equals(uuid)){
                // Stepping i back rechecks the element that shifted into slot i, so [A, A] loses
                // both entries instead of only the first.
                selectedDeviceList.remove(i--);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_abort:
                finish();
                break;

            case R.id.btn_send:

                if (mainActivityInstance!=null){

                    // Messages go out in selection order.
                    for (int i=0;i<selectedDeviceList.size();i++){

                        // The uuid is appended to the fixed prefix; the other two arguments are
                        // passed unchanged for every device.
                        mainActivityInstance.sendDataToClient("BRACELET LIST=+"+selectedDeviceList.get(i).getUuid(), 20,Constants.CONNECTLDR);
                    }

                }
                break;

        }
    }

    class DeviceAdapter extends BaseAdapter{

        Context context;
        List<ServerDeviceItem> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<ServerDeviceItem> devices){
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewGroup viewGroup;
            // A recycled row is rebound below, so its text and checkbox never keep another
            // device's values.
            if (convertView!=null){

                viewGroup = (ViewGroup)convertView;
            }else{
                viewGroup = (ViewGroup)inflater.inflate(R.layout.item_bracelet_server,null);
            }

            final ServerDeviceItem deviceItem = devices.get(position);

            TextView tvId = viewGroup.findViewById(R.id.tvId);
            TextView tvName = viewGroup.findViewById(R.id.tvName);
            TextView tvAddress = viewGroup.findViewById(R.id.tvAddress);
            final CheckBox cvSelect = viewGroup.findViewById(R.id.cbSelect);
            LinearLayout deviceContainer = viewGroup.findViewById(R.id.llDeviceContainer);

            // Numbering is one-based: position 0 shows "1".
            tvId.setText(String.valueOf((position+1)));
            tvName.setText(deviceItem.getOwnerName());
            tvAddress.setText(deviceItem.getUuid());
            // A reused row shows its own device's selection; the listener of the device it showed
            // before is dropped first.
            cvSelect.setOnCheckedChangeListener(null);
            cvSelect.setChecked(selectedDeviceList.contains(deviceItem));

            // Tapping anywhere in the row flips the checkbox, which triggers the listener set
            // below, so both paths update the selection the same way.
            deviceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cvSelect.isChecked()){
                        cvSelect.setChecked(false);
                    }else{
                        cvSelect.setChecked(true);
                    }

                }
            });

            cvSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked){

                        selectedDeviceList.add(deviceItem);
                    }else {

                        removeSelectedItemByUuid(deviceItem.getUuid());
                    }

                    // Example: with 8 received, the third selection makes 11, so a toast appears
                    // and Send is disabled; unchecking one re-enables it.
                    if(selectedDeviceList.size()+receivedNum > 10){

                        Toast.makeText(DeviceListServerActivity.this,Constants.TOMANY,Toast.LENGTH_SHORT).show();
                        btnSend.setEnabled(false);
                    }else{
                        btnSend.setEnabled(true);
                    }

                }
            });

            return viewGroup;
        }
    }
}
