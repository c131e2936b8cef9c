/*
 * Inflates the easy-mode screen, looks up three buttons and makes MainActivity their click
 * listener, leaving the fragment's own onClick empty. SetMainActivity must run before
 * onCreateView, or the listeners are null.
 */
package com.fenneria.gold2star.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenneria.gold2star.R;
import com.fenneria.gold2star.activity.MainActivity;

public class FragmentEasy extends Fragment implements View.OnClickListener{

    private Button easyprogramdoor, easyprogramkey, easyprogramwhitelistdoor, easygetkeysetname;
    private MainActivity mActivity;

    public FragmentEasy() {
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
        View view = inflater.inflate(R.layout.fragment_easy, container, false);

        // Each id must exist in fragment_easy, or the lookup returns null and the listener call
        // below throws.
        easygetkeysetname = view.findViewById(R.id.easygetkeysetname);
        easyprogramdoor = view.findViewById(R.id.easyprogramdoor);
        easyprogramwhitelistdoor = view.findViewById(R.id.easyprogramwhitelistdoor);
        easygetkeysetname.setOnClickListener(mActivity);
        easyprogramdoor.setOnClickListener(mActivity);
        easyprogramwhitelistdoor.setOnClickListener(mActivity);

        return view;
    }

    /**
     * No button here uses this fragment as its listener, so clicks never reach this method.
     */
    @Override
    public void onClick(View v) {

    }

}
