/*
 * Opens a dialog that asks for an address name, the address and optional delivery instructions,
 * and passes the values to a NewAddressCallback. The constructor builds and shows the dialog, so
 * creating the object is enough to display it. On confirm the dialog closes first. The callback
 * fires only when both name and address contain non-whitespace text; otherwise nothing is
 * reported.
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

import zennovik.dominos.com.dominos.Callbacks.NewAddressCallback;

import gt.com.dominos.movil.R;

public class DialgoNuevaDireccion {

    Activity context;
    Dialog dialog;

    NewAddressCallback addressCallback;

    public DialgoNuevaDireccion(Activity context, NewAddressCallback addressCallback) {
        this.context = context;
        this.addressCallback = addressCallback;
        prepareDialog();
    }



    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_agregar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);

        final EditText editTxtName = (EditText) dialog.findViewById(R.id.editTextAddressName);
        final EditText editTextAddress = (EditText) dialog.findViewById(R.id.editTextAddress);
        final EditText editTextDeliveryInstructions = (EditText) dialog.findViewById(R.id.editTextDeliveryInstructions);


        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String addressName = getEditTextData(editTxtName);


                if (addressName != null) {
                    String address = getEditTextData(editTextAddress);

                    if (address != null) {
                        String deliveryInstructions = getEditTextData(editTextDeliveryInstructions);
                        // The instructions are optional, and a null is replaced with an empty
                        // string so the callback always gets a string.
                        if (deliveryInstructions == null) deliveryInstructions = "";

                        // Name and address must contain more than whitespace. For example, "  "
                        // fails while " Casa " passes. The values passed on keep their surrounding
                        // spaces.
                        boolean proceduRequest = proceedRequest(addressName, address);


                        if (proceduRequest) {
                            // Only true is ever reported. Blank input just closes the dialog
                            // without any callback.
                            addressCallback.responseReceived(true, addressName, address, deliveryInstructions);
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    private String getEditTextData(EditText editText) {

        return editText.getText().toString();
    }

    private boolean proceedRequest(String addressName, String address) {
        return  (addressName != null) && !addressName.trim().isEmpty() && address != null && !address.trim().isEmpty();
    }
}
