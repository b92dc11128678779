// Stand-in for the support library's DialogFragment (shrunk i): hands on to android.app.DialogFragment.
package android.support.v4.b;

import android.app.*;
import android.content.Context;
import android.os.Bundle;

public class i extends DialogFragment {
    @Override public void onAttach(Context c) { super.onAttach(c); a(c); }
    @Override public void onCreate(Bundle s) { super.onCreate(s); a(s); }
    @Override public void onDetach() { super.onDetach(); b(); }
    @Override public Dialog onCreateDialog(Bundle s) { Dialog d = c(s); return d != null ? d : super.onCreateDialog(s); }
    public void a(Context c) { }
    public void a(Bundle s) { }
    public void b() { }
    public Dialog c(Bundle s) { return null; }
    public void g(Bundle args) { setArguments(args); }
    public Bundle g() { return getArguments(); }
    public Activity i() { return getActivity(); }
    public void a(q manager, String tag) { show(manager.manager, tag); }
}
