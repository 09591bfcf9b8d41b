package se.galvilor.matfestival.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import se.galvilor.matfestival.R;

/**
 * Runtime permission requests and the dialog shown when one is denied.
 */
public class PermissionUtils {

    /**
     * Asks for the permission; the answer arrives in the activity's onRequestPermissionsResult.
     * finishActivity is carried to the denied dialog of a caller that shows one.
     */
    public static void requestPermission(AppCompatActivity activity, int requestId, String permission,
                                         boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestId);
    }

    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Tells that the permission was denied; closing it finishes the activity when asked to.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARG_FINISH_ACTIVITY = "finish";

        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARG_FINISH_ACTIVITY, finishActivity);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getArguments().getBoolean(ARG_FINISH_ACTIVITY) && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
