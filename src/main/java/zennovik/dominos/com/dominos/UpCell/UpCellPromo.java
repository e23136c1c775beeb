/*
 * Builds and shows a title-less two-button dialog as soon as it is constructed, so a caller only
 * needs to create it with an activity and the message text. The constructor's steps run in a fixed
 * order: inflate the layout and set the title font and message, look up the buttons, attach their
 * listeners, then show. The listeners must come after the lookup because they are set on the
 * looked-up buttons. Navigation is delegated to UpCellRecommended.openMenu, which closes the
 * dialog and restarts Menu on the requested tab.
 */
package zennovik.dominos.com.dominos.UpCell;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gt.com.dominos.movil.R;

/**
 * Reminds that today is 2x1 when the order holds an odd number of pizzas of a size. The yes button
 * opens Menu on the pizza tab to choose the other pizza; the no button only closes.
 */
public class UpCellPromo {

    /**
     * Menu's tab index for pizzas; UpCellRecommended uses 1 and 2 for extras and desserts.
     */
    private static final int PIZZA_TAB = 0;

    private Activity context;
    private Dialog dialog;
    private String message;
    private Button btnYes, btnNo;

    public UpCellPromo(Activity context, String message) {
        this.context = context;
        this.message = message;
        prepareDialog();
        instantiating();
        addClicks();
        dialog.show();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upcell_promo);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        TextView upcellMessage = (TextView) dialog.findViewById(R.id.upcellMessage);
        upcellMessage.setText(message);
    }

    private void instantiating() {
        btnYes = (Button) dialog.findViewById(R.id.btnYes);
        btnNo = (Button) dialog.findViewById(R.id.btnNo);
    }

    private void addClicks() {
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpCellRecommended.openMenu(context, dialog, PIZZA_TAB);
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
