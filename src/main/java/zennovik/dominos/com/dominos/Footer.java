/*
 * Wires the bottom navigation bar of whichever activity builds it and highlights the button for
 * the current screen. The constructor only stores the host, the button to highlight and which
 * color to use. agregarFunciones looks up the five buttons in the host's layout, reads the token
 * once and attaches listeners, each of which opens its screen with a fade and finishes the host.
 * simularFoco can be called on its own and only paints the active button.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

public class Footer
{
    private Activity context;
    /**
     * Captured once in agregarFunciones, so the listeners do not see a login or logout that
     * happens after wiring.
     */
    private String token;
    private RelativeLayout btnMenuFooter, btnPromosFooter, btnPizzaYa, btnPerfilFooter, btnTiendasFooter, activeBtn;
    /**
     * Chooses between the activePizzaYa and btnFooterActive colors in simularFoco.
     */
    private boolean isPizzaYa;

    public Footer(Activity context, RelativeLayout activeBtn, boolean isPizzaYa)
    {
        this.context = context;
        this.activeBtn = activeBtn;
        this.isPizzaYa = isPizzaYa;
    }

    public void agregarFunciones()
    {
        // Each of these ids must exist in the host's layout; a missing one leaves its field null,
        // and the setOnClickListener call below then throws.
        btnMenuFooter = (RelativeLayout)context.findViewById(R.id.btnMenuFooter);
        btnPromosFooter = (RelativeLayout)context.findViewById(R.id.btnPromosFooter);
        btnPizzaYa = (RelativeLayout)context.findViewById(R.id.btnPizzaYa);
        btnTiendasFooter = (RelativeLayout)context.findViewById(R.id.btnTiendasFooter);
        btnPerfilFooter = (RelativeLayout)context.findViewById(R.id.btnPerfilFooter);
        token = new SharedPreferencesTools(context).getToken();

        btnMenuFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, Menu.class);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing the host after starting the next screen keeps it off the back stack,
                // so footer navigation replaces the screen instead of stacking it.
                context.finish();
            }
        });

        btnPromosFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, Promos.class);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                context.finish();
            }
        });

        btnPizzaYa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a stored token the favorites screen is not opened, and the
                // anonymous-user dialog is shown instead.
                if (token == null)
                {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }
                else
                {
                    Intent intent = new Intent(context, Favoritos.class);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    context.finish();
                }
            }
        });

        btnTiendasFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, Tiendas.class);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                context.finish();
            }
        });

        btnPerfilFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the same token check as the favorites button.
                if (token == null)
                {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }
                else
                {
                    Intent intent = new Intent(context, MiCuenta.class);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    context.finish();
                }
            }
        });
    }

    /**
     * Only sets the background color; clickability and listeners are left unchanged.
     */
    public void simularFoco()
    {
        if(isPizzaYa)
        {
            activeBtn.setBackgroundColor(ContextCompat.getColor(context, R.color.activePizzaYa));
        }
        else
        {
            activeBtn.setBackgroundColor(ContextCompat.getColor(context, R.color.btnFooterActive));
        }
    }
}
