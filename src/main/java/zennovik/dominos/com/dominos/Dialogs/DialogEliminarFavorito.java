/*
 * Asks for confirmation before deleting a favorite. The yes button closes the dialog and passes
 * the favorite's internalOrder to the FavoritesCallbackManager; the no button only closes it. The
 * dialog is built and shown from the constructor.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.FavoritesCallbackManager;

import gt.com.dominos.movil.R;

public class DialogEliminarFavorito {
    Activity context;
    Dialog dialog;
    Button btnYes, btnNo;
    FavoritesCallbackManager callbackManager;
    /**
     * Identifies the favorite to the receiver; it is returned unchanged.
     */
    int internalOrder;

    public DialogEliminarFavorito(Activity context, FavoritesCallbackManager callbackManager, int internalOrder){
        this.context = context;
        this.callbackManager = callbackManager;
        this.internalOrder = internalOrder;
        prepareDialog();
        instantiating();
        addClicks();
    }

    private void prepareDialog (){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the address-deletion layout; only the title set below differs.
        dialog.setContentView(R.layout.dialog_eliminar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        titleDialogText.setText("Eliminar favorito");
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
                // Sends false with null data; DialogNombrarFavorito sends false too but with a
                // name, so for a shared receiver this call differs from that one only in its null
                // data.
                callbackManager.responseReceived(false,null,internalOrder);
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
