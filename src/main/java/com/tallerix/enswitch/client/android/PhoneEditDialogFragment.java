/*
 * Edits one phone's forwarding number and do-not-disturb setting in a dialog, and sends the change
 * to the server only when a value differs. newInstance packs the phone's name, current forwarding
 * and DND flag into the arguments, and onCreate copies them into fields. onCreateDialog fills an
 * EditText and a two-entry spinner from those fields. On Save it starts a SavePhoneForwardingTask
 * and tells the host at once, without waiting for the server reply.
 */
package com.tallerix.enswitch.client.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.nomado.nnumber.R;

// Fragment for editing phone forwarding
public class PhoneEditDialogFragment extends DialogFragment {
    /**
     * The host activity implements this callback. It is called once a save request has been
     * started, not after the server confirms it.
     */
    public interface ForwardingListener {
        void onForwardingSaved();
    }

    private PhoneEditDialogFragment.ForwardingListener listener;
    private String name, forwarding;
    private boolean dnd;

    public PhoneEditDialogFragment() {
    }

    /**
     * Create the fragment through this method, not the constructor. onCreate reads these three
     * argument keys, and without arguments getArguments() returns null and onCreate fails.
     */
    public static PhoneEditDialogFragment newInstance(String aName, String aForwarding, boolean aDnd) {
        PhoneEditDialogFragment fragment = new PhoneEditDialogFragment();
        Bundle args = new Bundle();
        args.putString("name",aName);
        args.putString("forwarding",aForwarding);
        args.putBoolean("dnd", aDnd);
        fragment.setArguments(args);

        return fragment;
    }

    // attached to the host, which gets notified about saved changes
    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);

        // The cast throws ClassCastException if the host does not implement ForwardingListener.
        listener = (PhoneEditDialogFragment.ForwardingListener)aContext;
    }

    // created: read the arguments passed to newInstance
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        name = this.getArguments().getString("name");
        forwarding = this.getArguments().getString("forwarding");
        dnd = this.getArguments().getBoolean("dnd");
    }

    // detached from the host
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    // builds the edit dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.phone_edit, null);
        final EditText forwardingField;
        final Spinner dndSpinner;

        forwardingField = (EditText)layout.findViewById(R.id.forwarding);
        dndSpinner = (Spinner)layout.findViewById(R.id.dnd);

        forwardingField.setText(forwarding);
        // Puts the cursor after the existing number, so typing adds to it.
        forwardingField.setSelection(forwardingField.getText().length());

        // prepare values for DND spinner
        ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(getActivity(),R.array.dnd_names,R.layout.spinner_item);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dndSpinner.setAdapter(ad);

        // Spinner position 0 means DND off and 1 means on. This relies on the order of the
        // dnd_names array and must match the check in the Save handler.
        if (dnd) {
            dndSpinner.setSelection(1);
        }
        else {
            dndSpinner.setSelection(0);
        }

        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(name).setView(layout).setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String sForwardingNumber;
                        boolean bDnd;

                        sForwardingNumber = forwardingField.getText().toString();

                        if (dndSpinner.getSelectedItemPosition() == 1) {
                            bDnd = true;
                        }
                        else {
                            bDnd = false;
                        }

                        // only save when something changed
                        if (!sForwardingNumber.equals(forwarding) || bDnd != dnd) {
                            new SavePhoneForwardingTask(getActivity(),name,sForwardingNumber,bDnd).execute();

                            // listener is null after onDetach, so this check avoids calling a
                            // detached host.
                            if (listener != null) {
                                listener.onForwardingSaved();
                            }
                        }

                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(R.string.cancel,null).create();

        // Opens the soft keyboard with the dialog, so the forwarding field can be edited right
        // away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
