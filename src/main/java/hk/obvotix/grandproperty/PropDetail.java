/*
 * Reads two extras, sets up a WebView that follows links inside itself, and loads the detail page
 * with both values URL-encoded into the query.
 */
package hk.obvotix.grandproperty;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the page of one property, named by the "ref" and "cestate" extras, in a WebView.
 */
public class PropDetail extends ABActivity {

    /**
     * The empty defaults stay when the intent has no extras, which gives a query with an empty ref
     * and cestate.
     */
    String pRef = "";
    String pCestate = "";
    private WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propdetail);
        setTitle(Language.MyLocalizedString(this, R.string.Property_Detail));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef = extras.getString("ref", "");
            pCestate = extras.getString("cestate", "");
        }

        myWebView = findViewById(R.id.webViewDetail);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        try {
            // Encoding stops characters such as "&" or spaces in a ref from breaking the query.
            myWebView.loadUrl("https://app.listing-service.example/agent/rss/property_detail.php?ref=" + URLEncoder.encode(pRef, "UTF-8")
                    + "&cestate=" + URLEncoder.encode(pCestate, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            e.printStackTrace();
        }
    }
}
