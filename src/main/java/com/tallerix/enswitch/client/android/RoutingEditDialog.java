package com.tallerix.enswitch.client.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.nomado.nnumber.R;

public class RoutingEditDialog extends android.support.v4.b.i {
    private OnRoutingSavedListener listener;
	
	private String snumber;
	private String routing;
	
	public static RoutingEditDialog newInstance(String snumber, String routing) {
		RoutingEditDialog routingEditDialog = new RoutingEditDialog();

		Bundle args = new Bundle();

		args.putString("snumber", snumber);
		args.putString("routing", routing);

		routingEditDialog.g(args);
		
		return routingEditDialog;
	}

    @Override
    public void a(Context context) {
        super.a(context);

        listener = (OnRoutingSavedListener) context;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        snumber = g().getString("snumber");
        routing = g().getString("routing");
    }

    @Override
    public void b() {
        super.b();

        listener = null;
    }

    public interface OnRoutingSavedListener {
        void onRoutingSaved();
	}

    @Override
    public Dialog c(Bundle savedInstanceState) {
		View view = LayoutInflater.from(i()).inflate(R.layout.number_edit, null);
		
		final EditText routingInput = (EditText) view.findViewById(R.id.routing);

		routingInput.setText(routing);
		routingInput.setSelection(routingInput.getText().length());

		android.support.v7.a.e.a builder = new android.support.v7.a.e.a(i())
				.a(snumber)
				.b(view)
				.a(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int which) {
						String newRouting = routingInput.getText().toString();
						
						if ( !newRouting.equals(routing) ) {
							SetNumberRoutingTask setNumberRoutingTask = new SetNumberRoutingTask(i(), snumber, newRouting);
	
							setNumberRoutingTask.execute(new Void[0]);
							
							if ( listener != null )
								listener.onRoutingSaved();
						}
						
						dialoginterface.dismiss();
					}
				})
				.b(R.string.cancel, null);
		
		Dialog dialog = builder.b();
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}
}
