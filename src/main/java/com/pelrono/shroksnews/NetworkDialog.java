/*
 * Listens for connectivity broadcasts for the activity that created it and shows or hides one
 * alert dialog. A "No Internet Connection" dialog appears when the active network is not connected
 * and is dismissed once it is. Activities also call isConnected directly to decide whether to load
 * data or show progress. The owning activity registers and unregisters the receiver itself.
 */
package com.pelrono.shroksnews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

public class NetworkDialog extends BroadcastReceiver {
    private Context contextActivity;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private Activity activity;
    public NetworkDialog(Activity contextActivity) {
        this.contextActivity=contextActivity;
        activity=contextActivity;
        builder = new AlertDialog.Builder(this.contextActivity);
        // One dialog is created up front and reused, so broadcasts toggle the same window instead
        // of stacking new ones.
        alertDialog = builder.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key, Back included, to the dialog's default
                // handling.
                return false;
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The isShowing checks turn repeated broadcasts with an unchanged state into no-ops.
        if(isConnected()){
            if(alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }else {
            if(!alertDialog.isShowing()){
                alertDialog.setMessage("Please connect to internet");
                alertDialog.setTitle("No Internet Connection");
                alertDialog.show();
            }
        }
    }
    public Boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) contextActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline. Only the CONNECTED
        // state returns true, so a network that is still connecting reads as false.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }
}
