/*
 * Asks for a name for the current order and reports it to the FavoritesCallbackManager with true
 * and the internalOrder given at construction. Confirming closes the dialog first, and an empty
 * name ends there with no callback at all, unlike the address naming dialog, which reports false.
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

public class DialogNombraPedido {
    Activity context;
    Dialog dialog;
    EditTextValidationCollection validationCollection;
    EditText nameEditText;
    FavoritesCallbackManager callbackManager;
    /**
     * Returned unchanged with the name so the receiver knows which order was named.
     */
    int internalOrder;

    public DialogNombraPedido(Activity context, FavoritesCallbackManager callbackManager, int internalOrder){
        this.context = context;
        this.callbackManager = callbackManager;
        this.internalOrder = internalOrder;
        prepareDialog();
    }

    private void prepareDialog (){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same layout as DialogNombrarFavorito; the two differ only in the flag they send.
        dialog.setContentView(R.layout.dialog_nombre_pedido);
        validationCollection = new EditTextValidationCollection();
        nameEditText = (EditText) dialog.findViewById(R.id.nameEditText);
        TextView titleDialogText = (TextView)dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before validation, so empty input cannot be corrected in place and is
                // silently dropped.
                dialog.dismiss();
                if(isDataPresent()){
                    // True marks this as an order name; DialogNombrarFavorito sends false with a
                    // name through the same callback type.
                    callbackManager.responseReceived(true,nameEditText.getText().toString(),internalOrder);
                }
            }
        });
        dialog.show();
    }

    /**
     * The inverse of the shared emptiness check: true when the field holds text.
     */
    private boolean isDataPresent(){
        boolean isEmpty = validationCollection.checkEditTextEmptiness(nameEditText);
        if(!isEmpty)
            return true;
        else
            return false;
        
    }
}
