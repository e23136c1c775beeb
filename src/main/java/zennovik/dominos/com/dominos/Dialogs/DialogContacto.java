/*
 * Shows a contact dialog as soon as it is constructed, offering three tappable rows. Two rows open
 * the phone dialer with a number already filled in, and one opens a web page. All setup runs from
 * the constructor through prepareDialog, which sets the content view before the rows are looked up
 * and their click handlers attached.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import gt.com.dominos.movil.R;

public class DialogContacto {
    Activity context;
    Dialog dialog;
    LinearLayout paginaDominos, marcaServicioCliente, marcaPedidosDomicilio;


    public DialogContacto(Activity context) {
        this.context = context;
        prepareDialog();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contacto);
        // instantiating and addClicks are called only after setContentView, since the rows are
        // found inside the dialog's layout.
        instantiating();
        addClicks();
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        dialog.show();
    }

    private void instantiating(){
        marcaServicioCliente = (LinearLayout) dialog.findViewById(R.id.marcaServicioCliente);
        marcaPedidosDomicilio = (LinearLayout)dialog.findViewById(R.id.marcaPedidosDomicilio);
        paginaDominos = (LinearLayout)dialog.findViewById(R.id.paginaDominos) ;
    }

    private void addClicks (){
        marcaServicioCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the number in the dialer and the user still places the
                // call, so no call permission is needed.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:20000000")));
            }
        });

        marcaPedidosDomicilio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1000")));
            }
        });

        paginaDominos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with this https URI hands the page to whichever installed app
                // handles web links.
                String url = "https://www.pizzeria.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });
    }
}
