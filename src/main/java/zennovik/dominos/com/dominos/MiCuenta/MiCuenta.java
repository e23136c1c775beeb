/*
 * Shows the account screen as a three-tab pager (Perfil, Pedidos, Direcciones). The pager is
 * filled only after the user-data request succeeds. onCreate starts tracking and builds the
 * header. It then finds the views and creates the response callback before wiring the footer and
 * sending the request. The request needs the token from SharedPreferencesTools and an internet
 * connection, and a non-cancelable progress dialog blocks the screen until the callback or an
 * exception dismisses it. On success the response goes to SharedPreferencesCreator before the
 * adapter is built, so the tab fragments are created only after that data has been handled.
 */
package zennovik.dominos.com.dominos.MiCuenta;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Footer;
import zennovik.dominos.com.dominos.Headers.HeaderMiCuenta;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.TabFonts;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class MiCuenta extends FragmentActivity {
    ViewPager miCuentaViewPager;
    SmartTabLayout tabs;
    Fragment perfilFragment;
    ToastErrors toast;
    RelativeLayout btnPerfilFooter;
    ProgressDialog progressDialog;
    CustomCallbackManager customCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DominosApplication application = (DominosApplication) getApplication();
        application.startTracking();
        setContentView(R.layout.mi_cuenta);
        new HeaderMiCuenta(MiCuenta.this);
        // instantiating must run before prepareRequest, which uses toast and progressDialog
        // directly. addCallbacks must run before it too, because sendRequest passes
        // customCallbackManager and would otherwise pass null.
        instantiating();
        addCallbacks();
        addFooterAction();
        prepareRequest();

    }

    private void instantiating() {
        toast = new ToastErrors(MiCuenta.this);
        btnPerfilFooter = (RelativeLayout) findViewById(R.id.btnPerfilFooter);
        progressDialog = new ProgressDialog(MiCuenta.this);
        miCuentaViewPager = (ViewPager) findViewById(R.id.miCuentaViewPager);
        // A limit of 2 pages on each side of the current one covers all three tabs, so once
        // created no tab fragment is destroyed while the user swipes.
        miCuentaViewPager.setOffscreenPageLimit(2);
        tabs = (SmartTabLayout)findViewById(R.id.tabs);
        perfilFragment = MiCuentaPerfilFragment.newInstance();
    }

    private void addFooterAction(){
        Footer footer = new Footer(MiCuenta.this,btnPerfilFooter,false);
        footer.agregarFunciones();
        footer.simularFoco();
        // This runs after the two Footer calls so that it overrides any clickable state they set
        // on the profile button.
        btnPerfilFooter.setClickable(false);
    }

    /**
     * Called only from a successful response, so the tabs stay empty until the user data has
     * arrived.
     */
    private void prepareAdapter(){
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());
        miCuentaViewPager.setAdapter(pageAdapter);
        tabs.setViewPager(miCuentaViewPager);
        // The tab opened comes from the caller's "tabIndex" extra and defaults to 0 (Perfil); for
        // example, a value of 2 opens Direcciones.
        int getPage = getIntent().getIntExtra("tabIndex",0);
        miCuentaViewPager.setCurrentItem(getPage);
    }

    private void prepareRequest(){
        if(!InternetConnection.isConnected(MiCuenta.this)){
            toast.createToast("No estás conectado a internet.");
        }else{
            String apiUrl = StringCollection.Urls.GET_USER_DATA_API;
            String token = new SharedPreferencesTools(MiCuenta.this).getToken();
            progressDialog.show();
            // The dialog cannot be dismissed by the user, so it stays up until responseReceived or
            // the exception path in sendRequest dismisses it.
            progressDialog.setCancelable(false);
            sendRequest(apiUrl,token);
        }
    }

    private void addCallbacks(){
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String response) {
                progressDialog.dismiss();
                // Three outcomes: not ready with no body is treated as a network failure, ready is
                // success, and not ready with a body is a server error to parse.
                if(!ready && response==null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else if(ready){
                    // This runs before prepareAdapter, so the fragments the adapter creates (the
                    // Direcciones tab reads its list from SharedPreferencesTools) are built only
                    // after the response has been handled.
                    new SharedPreferencesCreator(MiCuenta.this,response,false);
                    prepareAdapter();
                    // Fonts are applied after setViewPager because SmartTabLayout creates its tab
                    // views in that call.
                    TabFonts.changeTabsFonts(MiCuenta.this,tabs);
                }else{
                    // Error code 27 opens the invalid-token dialog; any other error code is shown
                    // as a toast by a second ErrorParser.
                    if(new ErrorParser(MiCuenta.this,response).getSingleErrorCode() == 27){
                        new InvalidTokenAlertDialog(MiCuenta.this).alertDialogBuilder();
                    }else{
                        new ErrorParser(MiCuenta.this,response).showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void sendRequest(String apiUrl, String token){
        try{
            new GetRequest(MiCuenta.this,null,customCallbackManager)
                    .sendRequest(apiUrl,token);
        }catch (Exception e){
            // No callback follows a thrown exception, so the blocking dialog is dismissed here or
            // it would stay on screen.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    private class PageAdapter  extends FragmentPagerAdapter {
        /**
         * Indexed by position, in the same order as getItem; getCount returns 3 to match the array
         * length.
         */
        private String tabTitles[] = new String[] { "Perfil", "Pedidos", "Direcciones" };
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position){
                case 0:
                    fragment = MiCuentaPerfilFragment.newInstance();
                    break;
                case 1:
                    fragment = MiCuentaPedidosFragment.newInstance();
                    break;
                // Covers position 2; getCount limits positions to 0 to 2.
                default:
                    fragment = MiCuentaDireccionesFragment.newInstance();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
