package com.obsatro.mydrive.gui.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.obsatro.aivi.idxproxy.R;

/**
 * Only static helpers live here; being abstract, the class is never instantiated directly.
 */
public abstract class DialogHelper {



    /**
     * Check if connected to network type.
     * @param context Current activity context
     * @param type Network type
     * @return true if that connection type is available, otherwise false
     */
    public static boolean isConnectedByType(final Context context, final int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when the device has no network of this type at all, which counts as not
        // connected.
        NetworkInfo network = connectivityManager.getNetworkInfo(type);
        return network == null ? false : network.isConnected();
    }


    /**
     * Creates a dialog window alerting the user that a non free connection will be used.
     * @param context the context, in which this dialog window should be anchored.
     * @param positiveEventListener listener on YES button
     * @return dialog
     */
    public static AlertDialog createDataChargeWarningDialog(final Context context, final DialogInterface.OnClickListener positiveEventListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.tt_data_connection_title);
        alertDialogBuilder.setMessage(R.string.tt_data_connection_message);
        // The No button only dismisses the dialog, which the builder does after any button click.
        alertDialogBuilder.setNegativeButton(R.string.tt_data_connection_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing needs doing
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.tt_data_connection_button_yes, positiveEventListener);
        // Back or an outside touch cannot dismiss the dialog, so the user must choose Yes or No.
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }


}
