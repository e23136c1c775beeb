package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

/**
 * Alerts for a session that cannot be used: an expired token, or a user who entered without an
 * account. Callers do nothing afterwards, so the dialog itself leads to Login.
 */
public class InvalidTokenAlertDialog {

    Activity context;
    AlertDialog.Builder builder;

    public InvalidTokenAlertDialog(Activity context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /**
     * The session expired. Not cancelable: Ok clears the stored token and opens Login in a new
     * task, so Back cannot return to a screen of the old session.
     */
    public void alertDialogBuilder() {
        builder.setMessage(StringCollection.StringsErrors.EXPIRED_SESSION)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new SharedPreferencesCreator(context).tokenCreator(null);
                        Intent intent = new Intent(context, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        context.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The user entered without an account. "Iniciar sesión" opens Login in a new task; "Cancelar"
     * only closes the dialog, so browsing goes on.
     */
    public void alertDialogBuilderAnon() {
        builder.setMessage(StringCollection.StringsErrors.ANON_SESSION)
                .setCancelable(true)
                .setPositiveButton("Iniciar sesión", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        context.finish();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
