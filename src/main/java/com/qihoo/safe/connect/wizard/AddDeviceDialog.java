package com.qihoo.safe.connect.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.qihoo.safe.connect.R;

/**
 * How to add a PC, in two steps: install the PC app from the download link (which can be sent on
 * with shareDownloadLink), then sign in on the PC with this account and accept its pairing request
 * here. reset() returns a reused dialog to the first step.
 */
public class AddDeviceDialog extends DialogFragment {
    private int step = 0;

    public static AddDeviceDialog newInstance() {
        return new AddDeviceDialog();
    }

    public void reset() {
        step = 0;
        if (getDialog() != null) {
            showStep((AlertDialog) getDialog());
        }
    }

    /**
     * Offers the download link to any app that sends text.
     */
    public static void shareDownloadLink(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_link_title));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_link_content));
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_link_chooser)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_add_device)
                .setMessage(getString(R.string.add_device_step_install))
                .setPositiveButton(R.string.login_next_text, null)
                .setNeutralButton(R.string.share_link_chooser, null)
                .setNegativeButton(R.string.cancel_text, null)
                .create();
        // The buttons are bound after show, so Next and Share do not close the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                showStep(dialog);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (step == 0) {
                            step = 1;
                            showStep(dialog);
                        } else {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDownloadLink(getActivity());
                    }
                });
            }
        });
        return dialog;
    }

    private void showStep(AlertDialog dialog) {
        if (step == 0) {
            dialog.setMessage(getString(R.string.add_device_step_install) + "\n\n" + getString(R.string.share_link_content));
        } else {
            dialog.setMessage(getString(R.string.add_device_step_pair));
        }
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(step == 0 ? R.string.login_next_text : R.string.done_text));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
