/*
 * Declares the callbacks for showing a toast and refreshing by device name.
 */
package com.fenneria.gold2star.activity;

public interface IFragmentToActivity {
    void showToast(String errorTxt);
    void onRefresh(String deviceName);
}
