/*
 * Asks for confirmation before deleting an address. The yes button closes the dialog and reports
 * true with the address id to the AddressCallbackManager; the no button only closes it. Everything
 * is built and shown from the constructor, so creating an instance is enough to display it.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.AddressCallbackManager;

import gt.com.dominos.movil.R;

public class DialogEliminarDireccion {
    Activity context;
    Dialog dialog;
    private AddressCallbackManager callbackManager;
    private Button btnYes;
    private Button btnNo;
    /**
     * Passed back unchanged so the receiver knows which address was confirmed.
     */
    long id;

    public DialogEliminarDireccion(Activity context, AddressCallbackManager callbackManager, long id) {
        this.id = id;
        this.callbackManager = callbackManager;
        this.context = context;
        prepareDialog();
        instantiating();
        addClicks();
    }

    private void prepareDialog (){
        dialog = new Dialog(context);
        // Must come before setContentView, which adds the window content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_eliminar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        // Shown before the buttons are looked up; they already exist in the content view, so
        // listeners can be attached afterwards.
        dialog.show();
    }

    private void instantiating(){
        btnYes = (Button) dialog.findViewById(R.id.btnYes);
        btnNo = (Button) dialog.findViewById(R.id.btnNo);
    }

    private void addClicks(){
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Runs after dismissal with true, no data and the id given at construction; what
                // deleting means is left to the receiver.
                callbackManager.responseReceived(true, null,id);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
