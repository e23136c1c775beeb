/*
 * Sets up the account screen's top bar on top of Header's shared setup, adding a settings button
 * that opens the Settings activity. The layout must contain settingsBtn, because its listener is
 * attached without a null check.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import zennovik.dominos.com.dominos.Settings.Settings;

import gt.com.dominos.movil.R;

public class HeaderMiCuenta extends Header{
    Activity context;

    ImageView btnLlamar;
    ImageView btnShare;
    ImageView settingsBtn;

    public HeaderMiCuenta(Activity context) {
        super(context);
        this.context = context;
        instantiating();
        addClicks();
    }

    private void instantiating(){
        btnLlamar = (ImageView) context.findViewById(R.id.btnLlamar);
        settingsBtn = (ImageView) context.findViewById(R.id.settingsBtn);
    }

    private void addClicks(){
        // Starts Settings on top of the current activity without finishing it, so Back returns to
        // the account screen.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Settings.class);
                context.startActivity(intent);
            }
        });
    }
}
