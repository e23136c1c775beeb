/*
 * Shows a message as a long-duration Toast on the Activity given at construction.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.widget.Toast;

public class ToastErrors {

    Activity context;

    public ToastErrors(Activity context) {
        this.context = context;
    }
    public void createToast(String ErrorMessage){

        Toast.makeText(context, ErrorMessage, Toast.LENGTH_LONG).show();

    }





}
