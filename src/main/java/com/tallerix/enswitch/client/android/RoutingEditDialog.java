/*
 * Edits the routing text of one number. newInstance stores snumber and routing in the fragment
 * arguments, and onCreate reads them back. onCreateDialog shows an EditText prefilled with the
 * current routing, with the number as the title. Save starts SetNumberRoutingTask and notifies the
 * host only when the text changed. The host activity must implement OnRoutingSavedListener,
 * because onAttach casts the context to it.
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
import android.widget.EditText;

import com.nomado.nnumber.R;

public class RoutingEditDialog extends DialogFragment {
    private OnRoutingSavedListener listener;
	
	private String snumber;
	private String routing;
	
	public static RoutingEditDialog newInstance(String snumber, String routing) {
		RoutingEditDialog routingEditDialog = new RoutingEditDialog();

		Bundle args = new Bundle();

		args.putString("snumber", snumber);
		args.putString("routing", routing);

		routingEditDialog.setArguments(args);
		
		return routingEditDialog;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the attaching activity does not implement
        // OnRoutingSavedListener.
        listener = (OnRoutingSavedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading from the arguments restores the values when the fragment is recreated.
        snumber = getArguments().getString("snumber");
        routing = getArguments().getString("routing");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach; the Save handler checks it for null before calling.
        listener = null;
    }

    public interface OnRoutingSavedListener {
        void onRoutingSaved();
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.number_edit, null);
		
		final EditText routingInput = (EditText) view.findViewById(R.id.routing);

		routingInput.setText(routing);
		// Places the cursor after the existing text so typing appends.
		routingInput.setSelection(routingInput.getText().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(snumber)
				.setView(view)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int which) {
						String newRouting = routingInput.getText().toString();
						
						// Unchanged text sends no request and no callback; the dialog is dismissed
						// either way. The listener is called right after the task starts, not
						// after it finishes.
						if ( !newRouting.equals(routing) ) {
							new SetNumberRoutingTask(getActivity(), snumber, newRouting).execute();
							
							if ( listener != null )
								listener.onRoutingSaved();
						}
						
						dialoginterface.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null);
		
		Dialog dialog = builder.create();
		
		// Asks for the soft keyboard to be shown when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}
}
