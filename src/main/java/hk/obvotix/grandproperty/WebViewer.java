package hk.obvotix.grandproperty;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page: extra "title" as the title, extra "link" in the WebView, zoomed so that a
 * page of extra "pagewidth" pixels fills the screen width.
 */
public class WebViewer extends ABActivity {

    private WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewer);

        String link = getIntent().getStringExtra("link");
        // Is 0 when the extra is absent, and 0 skips the scaling below.
        int pagewidth = getIntent().getIntExtra("pagewidth", 0);
        setTitle(getIntent().getStringExtra("title"));

        myWebView = findViewById(R.id.webView);
        WebSettings settings = myWebView.getSettings();
        settings.setUseWideViewPort(true);

        // Display width over page width, as a percentage; without a page width the WebView
        // keeps its default scale.
        if (pagewidth > 0) {
            // For example, a 1080-pixel display with pagewidth 720 gives 1080 / 720 × 100 = 150,
            // that is 150%.
            float scale = ((float) Utils.getDisplayWidth(this) / pagewidth) * 100;
            // The cast truncates, so 133.33 becomes 133.
            myWebView.setInitialScale((int) scale);
        }

        // Links open inside this WebView instead of going to an external browser.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        myWebView.loadUrl(link);
    }
}
