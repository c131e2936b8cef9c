/*
 * Builds a control screen of device command buttons and two multi-selection tag lists. Most clicks
 * go to the host MainActivity, while three handled here turn the selected tags into add or remove
 * commands sent through mActivity.sendDataToClient. Tag names come from a local tag file read when
 * the view is created, and from local broadcasts carrying the device's tag array, a key file or
 * the current language. SetMainActivity must run before onCreateView, because every listener, the
 * intent extras and the file lookup go through mActivity. The receiver registered in onAttach is
 * removed in onDetach; the one from initReceiver is removed in onDestroyView.
 */
package com.fenneria.gold2star.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenneria.gold2star.Common;
import com.fenneria.gold2star.R;
import com.fenneria.gold2star.activity.MainActivity;
import com.fenneria.gold2star.constant.Constants;
import com.fenneria.gold2star.model.Item;
import com.fenneria.gold2star.model.MultiSelectionSpinner;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as click listener only for the buttons whose commands depend on spinner selections; all
 * other buttons are handed to the activity.
 */
public class FragmentServer extends Fragment implements View.OnClickListener{
    private MainActivity mActivity;
    /**
     * Line feed character, written after a NUL to close each tag entry in outgoing commands.
     */
    private static final int LINEFEED_CODE = 10;
    /**
     * Carriage return character, used as the separator between tag names in incoming broadcast
     * payloads; the int overload of indexOf searches for this character.
     */
    private static final int TERMINATE_CODE = 13;
    public LocalBroadcastManager lbm;
    /**
     * Registered in initReceiver on the lbm instance and unregistered in onDestroyView, so it
     * lives only as long as the fragment's view.
     */
    private MyReceiver receiver;
    public Button btnAdvertise;
    public Button btnSendMsg1;
    public Button btnSendMsg2;
    public Button btnSendMsg3;
    public Button btnSendMsg4;
    public Button btnSendMsg5;
    public Button btnSendMsg6;
    public Button btnSendMsg7;
    public Button btnSendMsg8;
    public Button btnSendMsg9;
    public Button btnSendMsg10;
    public Button btnSendMsg11;
    public Button btnSendMsg12;
    public Button btnSendMsg13;
    public Button btnSendMsg14;
    public Button btnbraceleterase_all;
    public Button btnbatlevel;
    public Button btnlow_bat_level;
    public Button btnlow_bat_level_inc;
    public Button btnlow_bat_level_dec;
    public Button btnir_get;
    public Button btnir_on;
    public Button btnir_off;
    public Button btnmov_sens_get;
    public Button btnmov_sens_inc;
    public Button btnmov_sens_dec;
    public Button btnreopen_get;
    public Button btnreopen_on;
    public Button btnreopen_off;
    public Button btnemergency;
    public Button btnemergency_add;
    public Button btnemergency_del;
    public Button btnlang;
    public Button btnlang_inc;
    public Button btnlang_dec;
    public Button btnoutput_get;
    public Button btnoutput_inc;
    public Button btnoutput_dec;
    public Button btnoutputtime_get;
    public Button btnoutputtime_set;
    public Button btnbletxdelay_get;
    public Button btnbletxdelay_set;
    Spinner spLanguage;
    /**
     * spTagFile lists tags read from the tag file or a key-file broadcast; spTagLdr lists the tags
     * reported in the LDR array broadcast.
     */
    MultiSelectionSpinner spTagFile, spTagLdr;
    private Context mContext;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Reused for every LDR_ARRAY_CHANGED broadcast: it is cleared and refilled, and the same list
     * instance is passed to spTagLdr each time.
     */
    ArrayList<Item> itemsTag = new ArrayList<Item>();

    public FragmentServer() {
        // Required empty public constructor
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called before the view is created, since onCreateView dereferences mActivity with no
     * null check.
     */
    public void SetMainActivity(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server, container, false);

        btnAdvertise = view.findViewById(R.id.btn_advertise);
        btnSendMsg1 = view.findViewById(R.id.btn_msg1);
        btnSendMsg2 = view.findViewById(R.id.btn_msg2);
        btnSendMsg3 = view.findViewById(R.id.btn_msg3);
        btnSendMsg4 = view.findViewById(R.id.btn_msg4);
        btnSendMsg7 = view.findViewById(R.id.btn_msg7);
        btnSendMsg8 = view.findViewById(R.id.btn_msg8);
        btnSendMsg9 = view.findViewById(R.id.btn_msg9);
        btnSendMsg10 = view.findViewById(R.id.btn_msg10);
        btnSendMsg11 = view.findViewById(R.id.btn_msg11);
        btnSendMsg12 = view.findViewById(R.id.btn_msg12);
        btnSendMsg13 = view.findViewById(R.id.btn_msg13);
        btnSendMsg14 = view.findViewById(R.id.btn_msg14);
        btnbraceleterase_all = view.findViewById(R.id.btnbraceleterase_all);
        btnbatlevel = view.findViewById(R.id.btnbatlevelServer);
        btnlow_bat_level = view.findViewById(R.id.btnlow_bat_levelServer);
        btnlow_bat_level_inc = view.findViewById(R.id.btnlow_bat_level_incServer);
        btnlow_bat_level_dec = view.findViewById(R.id.btnlow_bat_level_decServer);
        btnir_get = view.findViewById(R.id.btnIR_Detect_Indicate_Get);
        btnir_on = view.findViewById(R.id.btnIR_Detect_Indicate_On);
        btnir_off = view.findViewById(R.id.btnIR_Detect_Indicate_Off);
        btnmov_sens_get = view.findViewById(R.id.btn_mov_sens_get);
        btnmov_sens_inc = view.findViewById(R.id.btn_mov_sens_inc);
        btnmov_sens_dec = view.findViewById(R.id.btn_mov_sens_dec);
        btnreopen_get = view.findViewById(R.id.btnreopen_indication_get);
        btnreopen_on = view.findViewById(R.id.btnreopen_indication_on);
        btnreopen_off = view.findViewById(R.id.btnreopen_indication_off);
        btnemergency = view.findViewById(R.id.btnemergency);
        btnemergency_add = view.findViewById(R.id.btnemergency_add);
        btnemergency_del = view.findViewById(R.id.btnemergency_del);
        btnoutput_dec = view.findViewById(R.id.btnoutput_dec);
        btnoutput_get = view.findViewById(R.id.btnoutput_get);
        btnoutputtime_set = view.findViewById(R.id.btnoutputtime_set);
        btnoutputtime_get = view.findViewById(R.id.btnoutputtime_get);
        btnbletxdelay_get = view.findViewById(R.id.btnbletxdelay_get);
        btnbletxdelay_set = view.findViewById(R.id.btnbletxdelay_set);
        btnoutput_inc = view.findViewById(R.id.btnoutput_inc);
        btnlang = view.findViewById(R.id.btnlang);
        btnlang_inc = view.findViewById(R.id.btnlang_inc);
        btnlang_dec = view.findViewById(R.id.btnlang_dec);
        spLanguage = view.findViewById(R.id.sp_language);
        spTagFile = view.findViewById(R.id.sp_tag_file);
        spTagLdr = view.findViewById(R.id.sp_tag_ldr);


        // Passing mActivity requires MainActivity to implement View.OnClickListener. btn_msg4,
        // btn_msg12 and btnemergency_add are wired to this fragment instead, because only onClick
        // here reads the tag spinners.
        btnAdvertise.setOnClickListener(mActivity);
        btnSendMsg1.setOnClickListener(mActivity);
        btnSendMsg2.setOnClickListener(mActivity);
        btnSendMsg3.setOnClickListener(mActivity);
        btnSendMsg4.setOnClickListener(this);
        btnSendMsg7.setOnClickListener(mActivity);
        btnSendMsg8.setOnClickListener(mActivity);
        btnSendMsg9.setOnClickListener(mActivity);
        btnSendMsg10.setOnClickListener(mActivity);
        btnSendMsg11.setOnClickListener(mActivity);
        btnSendMsg12.setOnClickListener(this);
        btnSendMsg13.setOnClickListener(mActivity);
        btnSendMsg14.setOnClickListener(mActivity);
        btnbraceleterase_all.setOnClickListener(mActivity);
        btnbatlevel.setOnClickListener(mActivity);
        btnlow_bat_level.setOnClickListener(mActivity);
        btnlow_bat_level_inc.setOnClickListener(mActivity);
        btnlow_bat_level_dec.setOnClickListener(mActivity);
        btnir_get.setOnClickListener(mActivity);
        btnir_on.setOnClickListener(mActivity);
        btnir_off.setOnClickListener(mActivity);
        btnmov_sens_get.setOnClickListener(mActivity);
        btnmov_sens_inc.setOnClickListener(mActivity);
        btnmov_sens_dec.setOnClickListener(mActivity);
        btnreopen_get.setOnClickListener(mActivity);
        btnreopen_on.setOnClickListener(mActivity);
        btnreopen_off.setOnClickListener(mActivity);
        btnemergency.setOnClickListener(mActivity);
        btnemergency_add.setOnClickListener(this);
        btnemergency_del.setOnClickListener(mActivity);
        btnoutput_dec.setOnClickListener(mActivity);
        btnoutput_get.setOnClickListener(mActivity);
        btnoutputtime_set.setOnClickListener(mActivity);
        btnoutputtime_get.setOnClickListener(mActivity);
        btnoutput_inc.setOnClickListener(mActivity);
        btnbletxdelay_get.setOnClickListener(mActivity);
        btnbletxdelay_set.setOnClickListener(mActivity);
        btnlang.setOnClickListener(mActivity);
        btnlang_inc.setOnClickListener(mActivity);
        btnlang_dec.setOnClickListener(mActivity);

        //get file
        Intent intent = mActivity.getIntent();
        String path = Common.getFileFromStorage("/LdrConfigTool").getAbsolutePath();
        intent.putExtra("LDR_EXTRA.DIR", path);

        String title = mActivity.getString(R.string.text_open_dump_title);
        intent.putExtra("LDR_TITLE", title);
        String text_btn = mActivity.getString(R.string.action_open_dump_file);
        intent.putExtra("LDR_BUTTON_TEXT", text_btn);
        intent.putExtra("LDR_ENABLE_DELETE_FILE", true);
        String filechosen = "/LdrConfigTool/tag-files/std.tags";
        intent.putExtra("LDR_CHOSEN_FILE", filechosen);
        // requestPermissions only starts the system prompt and returns at once; request code 1
        // identifies the answer in the activity's permission callback.
        if (!Common.hasWritePermissionToExternalStorage(mActivity)) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        // Blocks the main thread for 200 ms before the file is read.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String fileName = intent.getStringExtra("LDR_CHOSEN_FILE");
        ArrayList<Item> items = new ArrayList<>();
        String[] file_readed;
        // When the file is absent, spTagFile keeps whatever items it already had. When it exists,
        // each line becomes one unselected Item; a null read result still sets an empty list.
        File file = Common.getFileFromStorage(fileName);
        // item for tag file
        if (file.exists()){
            file_readed = Common.readFileLineByLine(file, true, mActivity);
            if(file_readed != null) {
                for (int item = 0; item < file_readed.length; item++) {
                    items.add(Item.builder().name(file_readed[item]).value(false).build());
                }
            }
            spTagFile.setItems(items);
        }

        initReceiver();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the three ids below are handled; any other view reaching this listener does
        // nothing.
        ArrayList<Item> items = new ArrayList<>();
        String msg_btn, msg_bracelet, msg_tx;
        switch (v.getId()) {
            // Builds one command string covering every selected tag. Each name is followed by a
            // comma unless it already contains one after its first character. For example, prefix
            // + "A1" gives prefix + "A1," + NUL + LF, while "A1,Door" is sent unchanged plus NUL +
            // LF. Because the test is indexOf(',') > 0, a name starting with a comma still gets a
            // comma appended. Nothing is sent if the selection is empty.
            case R.id.btn_msg12:
                msg_btn = getResources().getString(R.string.cmd_add_bracelet_item);
                items = spTagFile.getSelectedItems();
                if (items.size() > 0){
                    for(int item = 0; item < items.size(); item++){
                        if(items.get(item).getName().indexOf(',') > 0) {
                            msg_bracelet = items.get(item).getName();
                        }else {
                            msg_bracelet = items.get(item).getName() + ',';
                        }
                        msg_btn +=  msg_bracelet + String.valueOf(Character.toChars(0)) + String.valueOf(Character.toChars(LINEFEED_CODE));
                    }
                    mActivity.sendDataToClient(msg_btn, 20, Constants.CONNECTLDR);
                }
                break;
            // Removal sends only the part of each name before its first comma, so "A1,Door"
            // becomes "A1,", while "B2" becomes "B2,". Each entry is closed by NUL + LF, and
            // nothing is sent if no tag is selected.
            case R.id.btn_msg4:
                msg_btn = getResources().getString(R.string.cmd_remove_bracelet_item);
                items = spTagLdr.getSelectedItems();
                if (items.size() > 0){
                    for(int item = 0; item < items.size(); item++){
                        msg_bracelet = "";
                        if(items.get(item).getName().indexOf(',') > 0) {
                            msg_bracelet = items.get(item).getName().substring(0, items.get(item).getName().indexOf(',')) + ',';
                        }else {
                            msg_bracelet = items.get(item).getName() + ',';
                        }
                        msg_btn +=  msg_bracelet + String.valueOf(Character.toChars(0)) + String.valueOf(Character.toChars(LINEFEED_CODE));
                    }
                    mActivity.sendDataToClient(msg_btn, 20, Constants.CONNECTLDR);
                }
                break;
            // Only the first selected tag is used, even when several are checked. The comma rule
            // matches btn_msg12, and the result is sent as a single entry ending in NUL + LF.
            case R.id.btnemergency_add:
                msg_btn = getResources().getString(R.string.cmd_stored_add);
                items = spTagFile.getSelectedItems();
                if (items.size() > 0){
                    if(items.get(0).getName().indexOf(',') > 0) {
                        msg_tx = msg_btn + items.get(0).getName();
                    }else {
                        msg_tx = msg_btn + items.get(0).getName() + ',';
                    }
                    msg_bracelet = String.valueOf(Character.toChars(0)) + String.valueOf(Character.toChars(LINEFEED_CODE));
                    msg_tx += msg_bracelet;
                    mActivity.sendDataToClient(msg_tx, 20, Constants.CONNECTLDR);
                }
                break;
        }


    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Undoes the registration that initReceiver performs in onCreateView, so each created view has
     * one matching unregister.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lbm.unregisterReceiver(receiver);
    }

    /**
     * Called at the end of onCreateView. Each view creation builds a new MyReceiver and overwrites
     * the receiver field, which is why the unregister in onDestroyView is needed before the next
     * creation.
     */
    private void initReceiver() {
        lbm = LocalBroadcastManager.getInstance(mActivity);
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.goldstar.config.ACTION_ADVERTISE_STATE");
        lbm.registerReceiver(receiver, filter);
    }

    /**
     * Inner receiver that is delivered only local broadcasts through lbm and matches only the
     * advertise-state action.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.goldstar.config.ACTION_ADVERTISE_STATE")) {
                intent.getBooleanExtra("advertise_state", false);
            }
        }
    }

    /**
     * Linear search returning the index of the first exact match, or 0 when nothing matches or the
     * array is empty. An unknown language string therefore selects the first spinner entry.
     */
    private int getIndexOfArray(String[] array_str, String search_str){
        for (int i=0; i<array_str.length; i++){
            if (array_str[i].equals(search_str))
                return i;
        }
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Register receiver when attaching the activity
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update the spinners from the broadcast content
                String action = intent.getAction();
                // Selects the spinner position whose entry in sp_language_items equals the
                // AMESSAGE text exactly.
                if ("STRING_CHANGED".equals(action)){
                    String language_str = intent.getStringExtra("AMESSAGE");
                    spLanguage.setSelection(getIndexOfArray(getResources().getStringArray(R.array.sp_language_items), language_str));
                }else if ("LDR_ARRAY_CHANGED".equals(action)) {
                    String data_str = intent.getStringExtra("AMESSAGE");
                    if (data_str.contains("{"))
                        data_str = data_str.substring(data_str.indexOf("{")+1);
                    if (data_str.contains("}"))
                        data_str = data_str.substring(0, data_str.indexOf("}"));
                    // item tag for bracelet
                    itemsTag.clear();
                    while (data_str.contains(String.valueOf(Character.toChars(TERMINATE_CODE)))){
                        int terminate = data_str.indexOf(TERMINATE_CODE);
                        itemsTag.add(Item.builder().name(data_str.substring(0, terminate)).value(false).build());
                        data_str = data_str.substring(terminate+1);
                    }
                    spTagLdr.setItems(itemsTag);
                }else if ("KEYFILE_CHANGED".equals(action)){
                    String data_str = intent.getStringExtra("AMESSAGE");
                    if (data_str.charAt(0) == '[')
                        data_str = data_str.substring(1);
                    ArrayList<Item> items = new ArrayList<>();
                    data_str = data_str.replace('\n', '\r');
                    while (data_str.contains(String.valueOf(Character.toChars(TERMINATE_CODE)))){
                        int terminate = data_str.indexOf(TERMINATE_CODE);
                        String item_readed = data_str.substring(0, terminate);
                        data_str = data_str.substring(data_str.indexOf(TERMINATE_CODE)+1);
                        if (item_readed.length()>2)
                            items.add(Item.builder().name(item_readed).value(false).build());
                    }
                    // The text after the last separator is kept as a final item. If it contains
                    // ']', the part before the bracket is added without the length check;
                    // otherwise it must be longer than two characters. For example, "[AB12\nCD34]"
                    // yields AB12, then "CD34]" is trimmed to CD34.
                    if (data_str.contains("]")){
                        data_str = data_str.substring(0, data_str.indexOf("]"));
                        items.add(Item.builder().name(data_str).value(false).build());
                    }else {
                        if (data_str.length()>2)
                            items.add(Item.builder().name(data_str).value(false).build());
                    }
                    spTagFile.setItems(items);
                }
            }
        };
        // Registers on the context captured at attach, and onDetach unregisters through that same
        // context.
        IntentFilter filter = new IntentFilter();
        filter.addAction("STRING_CHANGED");
        filter.addAction("LDR_ARRAY_CHANGED");
        filter.addAction("KEYFILE_CHANGED");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mBroadcastReceiver, filter);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Unregister when detaching from the activity
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        mContext = null;
    }

}
