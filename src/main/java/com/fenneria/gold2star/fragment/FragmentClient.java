/*
 * Inflates the client screen and hands every button it looks up to MainActivity as the click
 * listener, so the activity handles all commands. SetMainActivity has to be called before
 * onCreateView; otherwise the buttons get a null listener and clicks do nothing. The fragment's
 * own onClick is empty, and getIndexOfArray is a linear lookup that falls back to index 0.
 */
package com.fenneria.gold2star.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fenneria.gold2star.R;
import com.fenneria.gold2star.activity.MainActivity;

public class FragmentClient extends Fragment implements View.OnClickListener{
    /**
     * All of these are routed to MainActivity; none uses this fragment's onClick.
     */
    private Button btnScan, btnMsg3, btnMsg4, btnMsg5, btnMsg6, btnMsg7, btnMsg8, btnDisconnect;
    private Button btnmov_test_on,btnmov_test_off,btnmov_test_get,btnmov_sens_get,btnmov_sens_inc,
            btnmov_sens_dec,btnmov_timeout_set,btnmov_timeout_get,btntx_pwr_inc,btntx_pwr_dec,
            btntx_pwr_get,btn_batlevel,btn_low_bat_level,btn_low_bat_level_inc,btn_low_bat_level_dec,
            btnadv_interval,btnadv_interval_inc,btnadv_interval_dec,btnset_mode;
    /**
     * Set only through SetMainActivity; it doubles as the click listener for every button.
     */
    private MainActivity mActivity;
    Spinner spLanguageC;
    private  Button btnLangC;

    /**
     * When the system recreates the fragment through this constructor, mActivity starts as null
     * and must be set again with SetMainActivity before the view is created.
     */
    public FragmentClient() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void SetMainActivity(MainActivity parent) {
        mActivity = parent;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_client, container, false);

        // Lookups use the inflated view, so each id must exist in fragment_client; a missing id
        // gives null, and the setOnClickListener call made on it throws.
        btnScan = view.findViewById(R.id.btn_scan);
        // MainActivity receives the click with this button as its view argument.
        btnScan.setOnClickListener(mActivity);

        btnDisconnect = view.findViewById(R.id.btn_disconnect);
        btnDisconnect.setOnClickListener(mActivity);

        btnMsg3 = view.findViewById(R.id.btn_cli_msg3);
        btnMsg4 = view.findViewById(R.id.btn_cli_msg4);
        btnMsg5 = view.findViewById(R.id.btn_cli_msg5);
        btnMsg6 = view.findViewById(R.id.btn_cli_msg6);
        btnMsg7 = view.findViewById(R.id.btn_cli_msg7);
        btnMsg8 = view.findViewById(R.id.btn_cli_msg8);

        btnmov_test_on = view.findViewById(R.id.btnmov_test_on);
        btnmov_test_off = view.findViewById(R.id.btnmov_test_off);
        btnmov_test_get = view.findViewById(R.id.btnmov_test_get);
        btnmov_sens_get = view.findViewById(R.id.btnmov_sens_get);
        btnmov_sens_inc = view.findViewById(R.id.btnmov_sens_inc);
        btnmov_sens_dec = view.findViewById(R.id.btnmov_sens_dec);
        btnmov_timeout_set = view.findViewById(R.id.btnmov_timeout_set);
        btnmov_timeout_get = view.findViewById(R.id.btnmov_timeout_get);
        btntx_pwr_inc = view.findViewById(R.id.btntx_pwr_inc);
        btntx_pwr_dec = view.findViewById(R.id.btntx_pwr_dec);
        btntx_pwr_get = view.findViewById(R.id.btntx_pwr_get);
        btn_batlevel = view.findViewById(R.id.btn_batlevel);
        btn_low_bat_level = view.findViewById(R.id.btn_low_bat_level);
        btn_low_bat_level_inc = view.findViewById(R.id.btn_low_bat_level_inc);
        btn_low_bat_level_dec = view.findViewById(R.id.btn_low_bat_level_dec);
        btnadv_interval = view.findViewById(R.id.btnadv_interval);
        btnadv_interval_inc = view.findViewById(R.id.btnadv_interval_inc);
        btnadv_interval_dec = view.findViewById(R.id.btnadv_interval_dec);
        btnset_mode = view.findViewById(R.id.btnset_mode);

        btnMsg3.setOnClickListener(mActivity);
        btnMsg4.setOnClickListener(mActivity);
        btnMsg5.setOnClickListener(mActivity);
        btnMsg6.setOnClickListener(mActivity);
        btnMsg7.setOnClickListener(mActivity);
        btnMsg8.setOnClickListener(mActivity);

        btnmov_test_on.setOnClickListener(mActivity);
        btnmov_test_off.setOnClickListener(mActivity);
        btnmov_test_get.setOnClickListener(mActivity);
        btnmov_sens_get.setOnClickListener(mActivity);
        btnmov_sens_inc.setOnClickListener(mActivity);
        btnmov_sens_dec.setOnClickListener(mActivity);
        btnmov_timeout_set.setOnClickListener(mActivity);
        btnmov_timeout_get.setOnClickListener(mActivity);
        btntx_pwr_inc.setOnClickListener(mActivity);
        btntx_pwr_dec.setOnClickListener(mActivity);
        btntx_pwr_get.setOnClickListener(mActivity);
        btn_batlevel.setOnClickListener(mActivity);
        btn_low_bat_level.setOnClickListener(mActivity);
        btn_low_bat_level_inc.setOnClickListener(mActivity);
        btn_low_bat_level_dec.setOnClickListener(mActivity);
        btnadv_interval.setOnClickListener(mActivity);
        btnadv_interval_inc.setOnClickListener(mActivity);
        btnadv_interval_dec.setOnClickListener(mActivity);
        btnset_mode.setOnClickListener(mActivity);

        return view;
    }

    /**
     * Returns the first index whose element equals value, or 0 when none does, so a miss looks
     * like a match at the start: for {"en", "fr"}, "fr" gives 1 while "de" gives 0. A null element
     * throws when the loop reaches it.
     */
    private int getIndexOfArray(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value))
                return i;
        }
        return 0;
    }

    /**
     * Empty because no button registers this fragment as its listener.
     */
    @Override
    public void onClick(View v) {
    }
}
