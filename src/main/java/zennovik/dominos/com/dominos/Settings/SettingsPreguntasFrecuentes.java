/*
 * Shows the frequently-asked-questions page. onCreate starts tracking, inflates the layout, adds a
 * settings header with a fixed title, binds the WebView, and then loads the URL looked up under
 * the "faqUrl" key. These steps must run in this order because the WebView lookup needs the
 * inflated layout.
 */
package zennovik.dominos.com.dominos.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderSettings;
import zennovik.dominos.com.dominos.MainActivity;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

public class SettingsPreguntasFrecuentes extends MainActivity{

    Activity context;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) this.getApplication()).startTracking();
        setContentView(R.layout.settings_preguntas_frecuentes);
        addHeader();
        instantiating();
        prepareWebView();
    }

    private void addHeader() {
        String title = "Preguntas frecuentes";
        new HeaderSettings(this, title);
    }

    private void instantiating() {
        context = this;
        webView = (WebView)findViewById(R.id.webView);
    }

    private void prepareWebView() {
        // Unlike the terms screen, no request is made when the URL is absent; whatever
        // getDominosUrl returns goes straight to loadUrl.
        String url = new SharedPreferencesTools(context).getDominosUrl("faqUrl");
        webView.loadUrl(url);
    }
}
