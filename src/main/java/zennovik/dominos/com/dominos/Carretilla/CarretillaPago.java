/*
 * Payment screen that loads server parameters before it shows any payment tab, then offers either
 * card and cash tabs or a cash tab alone. onCreate sets up views and callbacks and then sends a
 * GET for parameters. On success the parameters are stored in shared preferences, credit-card
 * availability is read back, and the matching pager adapter is installed. The cancel button opens
 * DialogCancelOrder with successCallback, which sends a DELETE on the order URL. If the DELETE
 * succeeds, the stored token and order state are reset and Menu restarts on a fresh task. Both
 * requests share one progress dialog, and every response or send failure dismisses it.
 */
package zennovik.dominos.com.dominos.Carretilla;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.Callbacks.SuccessCallback;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogCancelOrder;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderCarretilla;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.TabFonts;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class CarretillaPago extends FragmentActivity {

    ViewPager viewPager;
    SmartTabLayout tabs;
    Activity context;
    ImageView backBtn;
    TextView cancelOrderBtn;
    /**
     * Set only after a successful parameters response, and used to decide which adapter the pager
     * gets.
     */
    boolean creditCardAvailable;

    TabFonts tabFontsChanger;

    ToastErrors toast;

    /**
     * Handles the DELETE response that cancels the current order.
     */
    CustomCallbackManager customCallbackManager;
    /**
     * Handles the GET response that carries the payment parameters.
     */
    CustomCallbackManager parametersCallbackManager;
    /**
     * Given to the cancel dialog; any response through it, true or false, starts the cancel
     * request.
     */
    SuccessCallback successCallback;

    /**
     * Shown as non-cancelable before each request, so the user waits until a callback or a send
     * failure dismisses it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) getApplication()).startTracking();
        setContentView(R.layout.carretilla_pago);

        // Order matters: views must exist before listeners attach, and the callback fields must be
        // set before prepareParametersRequest passes parametersCallbackManager to the GET request.
        instantiating();
        addCallbacks();
        addClicks();

        prepareParametersRequest();
    }

    private void instantiating() {
        context = this;
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabs = (SmartTabLayout) findViewById(R.id.tabs);
        toast = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
        backBtn = (ImageView) findViewById(R.id.backBtn);
        cancelOrderBtn = (TextView) findViewById(R.id.cancelOrderBtn);
        HeaderCarretilla headerCarretilla = new HeaderCarretilla(CarretillaPago.this, "Tus datos");
    }

    private void addClicks() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cancelOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives successCallback, whose response leads to
                // prepareCancelOrderRequest.
                DialogCancelOrder dialogCancelOrder = new DialogCancelOrder(context, successCallback);
            }
        });
    }

    private void addCallbacks() {
        parametersCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String result) {
                // Dismissed first so the blocking dialog clears on every outcome, including
                // errors.
                progressDialog.dismiss();

                // A false flag with a null result is treated as a network failure; a false flag
                // with a body is a server error that gets parsed.
                if (success == false && result == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else {
                    if (success) {
                        new SharedPreferencesCreator(context).setParametersPreferences(result);

                        // The flag is read from preferences after the parameters are stored, not
                        // parsed from result here.
                        creditCardAvailable = new SharedPreferencesTools(context).getSharedCreditCardAvailable();

                        prepareViewPager(creditCardAvailable);
                    } else {
                        int errorCode = new ErrorParser(context, result).getSingleErrorCode();

                        // Error code 27 opens the invalid-token dialog; any other code is shown as
                        // a toast by ErrorParser.
                        if (errorCode == 27) {
                            InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                            alertDialog.alertDialogBuilder();
                        } else {
                            new ErrorParser(context, result).showErrorWhitToast();
                        }
                    }
                }
            }
        };

        successCallback = new SuccessCallback() {
            @Override
            public void responseReceived(boolean success) {
                prepareCancelOrderRequest();
            }
        };

        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String result) {
                progressDialog.dismiss();

                if (success == false && result == null) {
                    ToastErrors toast = new ToastErrors(context);
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else {
                    if (success) {
                        // A successful cancel returns a token, which is stored; the current order
                        // is then set to null so Menu starts with no active order.
                        String token = new JsonParser().getToken(result);
                        new SharedPreferencesCreator(context).tokenCreator(token);
                        new SharedPreferencesCreator(context).resumeOrderNeverShowed();
                        new SharedPreferencesCreator(context).currentOrderCreator(null);

                        Intent i = new Intent(context, Menu.class);
                        // NEW_TASK combined with CLEAR_TASK empties the back stack, so Back from
                        // Menu cannot return to this payment screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                        context.finish();
                    } else {
                        int errorCode = new ErrorParser(context, result).getSingleErrorCode();

                        if (errorCode == 27) {
                            InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                            alertDialog.alertDialogBuilder();
                        } else {
                            new ErrorParser(context, result).showErrorWhitToast();
                        }
                    }
                }
            }
        };
    }

    private void prepareParametersRequest() {
        boolean internetAvailable = InternetConnection.isConnected(context);
        if (!internetAvailable) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String token = new SharedPreferencesTools(context).getToken();
            // With no stored token the anonymous variant of the token dialog is shown, whereas the
            // cancel path uses alertDialogBuilder.
            if (token == null) {
                InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                alertDialog.alertDialogBuilderAnon();
            } else {
                String parametersRequestUrl = StringCollection.Urls.GET_PARAMETERS_API;
                progressDialog.show();
                // The request only goes out after the dialog blocks input, so duplicate requests
                // cannot be started from this screen meanwhile.
                progressDialog.setCancelable(false);
                sendParametersRequest(parametersRequestUrl);
            }
        }
    }

    private void sendParametersRequest(String parametersRequestUrl) {
        try {
            // No token argument is passed here, while the DELETE request passes the stored token.
            new GetRequest(context, null, parametersCallbackManager).sendRequest(parametersRequestUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    private void prepareViewPager(boolean creditCardAvailable) {
        if (creditCardAvailable) {
            // Card availability picks the adapter: with a card, two tabs, card at position 0 and
            // cash at 1; without one, a single cash tab.
            viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        } else {
            viewPager.setAdapter(new PageAdapterCash(getSupportFragmentManager()));
        }
        // Fonts are changed only after setViewPager has built the tab views for the chosen
        // adapter.
        tabs.setViewPager(viewPager);

        changeFontTabs();
    }

    private void changeFontTabs() {
        TabFonts.changeTabsFonts(context, tabs);
        TabFonts.changeSubLevelTabsFonts(context, tabs);
        TabFonts.changeFontOnTabSelected(context, tabs);
    }

    private void prepareCancelOrderRequest() {
        boolean internetAvailable = InternetConnection.isConnected(context);
        if (!internetAvailable) {
            ToastErrors toast = new ToastErrors(context);
            toast.createToast("No estás conectado a internet.");
        } else {
            String token = new SharedPreferencesTools(context).getToken();
            if (token == null) {
                InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                alertDialog.alertDialogBuilder();
            } else {
                // The same order URL is sent as a DELETE, along with the stored token, to cancel
                // the order.
                String cancelOrderRequestURL = StringCollection.Urls.GET_ORDER_API;
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(cancelOrderRequestURL, token);
            }
        }
    }

    private void sendRequest(String cancelOrderRequestURL, String token) {
        try {
            new DeleteRequest(context, null, customCallbackManager).sendRequest(cancelOrderRequestURL, token);
        } catch (Exception e) {
            progressDialog.dismiss();
            ToastErrors toast = new ToastErrors(context);
            toast.createToast("Algo salió mal, inténtalo más tarde");
            e.printStackTrace();
        }
    }

    /**
     * Two-page adapter: position 0 returns the card fragment and every other position falls to
     * cash, while getCount of 2 limits positions to 0 and 1.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        /**
         * Array length sets the page count, and each index supplies that page's title.
         */
        private String tabTitles[] = new String[]{"Tarjeta", "Efectivo"};

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tabFragment = null;
            switch (position) {
                case 0:
                    tabFragment = CarretillaPagoTarjetaFragment.newInstance();
                    break;
                default:
                    tabFragment = CarretillaPagoEfectivoFragment.newInstance();
                    break;
            }
            return tabFragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }

    /**
     * Single-page adapter: the default branch returns the cash fragment, and a count of 1 means
     * only position 0 is requested.
     */
    private class PageAdapterCash extends FragmentPagerAdapter {
        private String tabTitles[] = new String[]{"Efectivo"};

        public PageAdapterCash(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tabFragment = null;
            switch (position) {
                default:
                    tabFragment = CarretillaPagoEfectivoFragment.newInstance();
                    break;
            }
            return tabFragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
}
