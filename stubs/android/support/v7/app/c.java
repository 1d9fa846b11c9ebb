// Stand-in for the support library's alert dialog and its builder, which the app's code names by
// their shrunk names, which no package serves: it hands on to the real AlertDialog.Builder.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** The dialog's parameters, as the builder collects them. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence message;
        public View view;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            this.a = context;
        }
    }

    /** The builder: each setter returns it, a() creates the dialog. */
    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        public a b(CharSequence message) {
            this.a.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            this.a.positiveListener = listener;
            return this;
        }

        public a a(View view) {
            this.a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.a.cancelListener = listener;
            return this;
        }

        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.a.a)
                    .setTitle(this.a.f)
                    .setMessage(this.a.message)
                    .setView(this.a.view)
                    .setOnCancelListener(this.a.cancelListener)
                    .setPositiveButton(android.R.string.ok, this.a.positiveListener);
            if (this.a.k != null)
                builder.setNegativeButton(this.a.k, this.a.l);
            return builder.create();
        }
    }
}
