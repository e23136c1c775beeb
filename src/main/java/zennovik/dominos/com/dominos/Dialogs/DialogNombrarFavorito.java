/*
 * Asks for a favorite's name and reports it to the FavoritesCallbackManager with false and the
 * internalOrder given at construction. It shares its layout and flow with DialogNombraPedido.
 * Confirming closes the dialog first, and an empty name ends there with no callback.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.FavoritesCallbackManager;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;

import gt.com.dominos.movil.R;

public class DialogNombrarFavorito {
    Activity context;
    Dialog dialog;
    private EditTextValidationCollection validationCollection;
    private EditText nameEditText;
    private FavoritesCallbackManager callbackManager;
    /**
     * Returned unchanged with the name so the receiver knows which favorite was named.
     */
    private int internalOrder;

    public DialogNombrarFavorito(Activity context, FavoritesCallbackManager callbackManager, int internalOrder) {
        this.context = context;
        this.callbackManager = callbackManager;
        this.internalOrder = internalOrder;
        prepareDialog();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nombre_pedido);
        validationCollection = new EditTextValidationCollection();
        nameEditText = (EditText) dialog.findViewById(R.id.nameEditText);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        // The title text is not set here, so it shows whatever the shared layout defines, as in
        // DialogNombraPedido.
        titleDialogText.setTypeface(typeFace);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before validation, so an empty name cannot be corrected in place and
                // is silently dropped.
                dialog.dismiss();
                if (isDataPresent()) {
                    // False is the only difference from DialogNombraPedido's call;
                    // DialogEliminarFavorito also sends false but with null data.
                    callbackManager.responseReceived(false, nameEditText.getText().toString(), internalOrder);
                }
            }
        });
        dialog.show();
    }

    /**
     * True when the shared emptiness check finds text in the field.
     */
    private boolean isDataPresent() {
        boolean isEmpty = validationCollection.checkEditTextEmptiness(nameEditText);
        if (!isEmpty)
            return true;
        else
            return false;

    }
}
