/*
 * Asks the user to name an address and reports the result through AddressCallbackManager with the
 * id given at construction. Confirming always closes the dialog. A non-empty field yields true
 * with the text, and an empty one yields false with null, so the receiver hears back either way.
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

import zennovik.dominos.com.dominos.Callbacks.AddressCallbackManager;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;

import gt.com.dominos.movil.R;

public class DialogNombraDireccion {
    Activity context;
    Dialog dialog;
    /**
     * Read only when the confirm button is tapped.
     */
    EditText editTextAddressName;
    AddressCallbackManager callbackManager;
    long id;

    public DialogNombraDireccion(Activity context, AddressCallbackManager callbackManager, long id) {
        this.context = context;
        this.callbackManager = callbackManager;
        this.id = id;
        prepareDialog();
    }

    private void prepareDialog (){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nombrar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        editTextAddressName = (EditText) dialog.findViewById(R.id.editTextAddressName);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null here means the field was judged empty.
                String data = getData(editTextAddressName);
                if(data!=null){
                    dialog.dismiss();
                    callbackManager.responseReceived(true,data,id);
                }
                else{
                    // The empty case also closes the dialog, so the user cannot correct the name
                    // in place; the receiver gets false.
                    dialog.dismiss();
                    callbackManager.responseReceived(false,null,id);
                }
            }
        });
        dialog.show();
    }

    /**
     * Emptiness is decided by EditTextValidationCollection; non-empty text is returned as typed,
     * without trimming here.
     */
    private String getData(EditText editText){
        boolean isEditTextEmpty = new EditTextValidationCollection().checkEditTextEmptiness(editText);
        return isEditTextEmpty ? null : editText.getText().toString();
    }

}
