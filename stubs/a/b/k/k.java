package a.b.k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated AppCompat alert dialog and its builder: the builder's parameters are
 * handed on to a framework AlertDialog, so the dialog shows its texts, buttons and view, and its
 * listeners get this dialog.
 */
public class k extends AlertDialog {

    protected k(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** The values the builder hands on to the dialog. */
    public static class AlertParams {
        public final Context a;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener k;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public boolean r = true;
        public DialogInterface.OnCancelListener s;
        public int y;
        public View z;
        public boolean E;

        AlertParams(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a_2 {
        public final AlertParams a_4;
        private final int theme;
        private CharSequence title;

        public a_2(Context context, int themeResId) {
            a_4 = new AlertParams(context);
            theme = themeResId;
        }

        /** Sets the title. */
        public a_2 a(int titleId) {
            title = a_4.a.getText(titleId);
            return this;
        }

        /** Creates the dialog. */
        public k a() {
            k dialog = new k(a_4.a, theme);
            dialog.setTitle(title);
            if (a_4.h != null) dialog.setMessage(a_4.h);
            if (a_4.i != null) dialog.setButton(BUTTON_POSITIVE, a_4.i, a_4.k);
            if (a_4.l != null) dialog.setButton(BUTTON_NEGATIVE, a_4.l, a_4.n);
            if (a_4.z != null) dialog.setView(a_4.z);
            dialog.setCancelable(a_4.r);
            dialog.setOnCancelListener(a_4.s);
            return dialog;
        }
    }
}
