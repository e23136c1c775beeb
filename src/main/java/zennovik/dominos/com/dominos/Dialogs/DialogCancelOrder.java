/*
 * Shows a yes/no confirmation titled "Cancelar Orden" and reports a yes through the
 * SuccessCallback. The constructor builds and shows the dialog before looking up and wiring its
 * buttons, which live inside the dialog's content. Either button closes the dialog. Only yes calls
 * responseReceived(true); no reports nothing.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.SuccessCallback;

import gt.com.dominos.movil.R;

public class DialogCancelOrder {

    private Activity context;
    private Dialog dialog;
    private Button btnYes, btnNo;
    private SuccessCallback callbackManager;

    public DialogCancelOrder(Activity context, SuccessCallback callback) {
        this.callbackManager = callback;
        this.context = context;
        prepareDialog();
        instantiating();
        addClicks();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the dialog_eliminar_direccion layout; its title text is replaced below so the
        // dialog reads as an order cancellation.
        dialog.setContentView(R.layout.dialog_eliminar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        titleDialogText.setText("Cancelar Orden");
        dialog.show();
    }

    private void instantiating() {
        btnYes = (Button)dialog.findViewById(R.id.btnYes);
        btnNo = (Button)dialog.findViewById(R.id.btnNo);
    }

    private void addClicks() {
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the callback runs, so the dialog is closed whatever the
                // callback does next.
                dialog.dismiss();
                callbackManager.responseReceived(true);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
