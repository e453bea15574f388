package sts.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows an offer wall page in a WebView, under a custom title bar that holds a done button. The
 * page URL comes from the launching intent's data.
 */
public class TrialpayWebViewActivity extends Activity
{
    // Types and data declarations.
    private WebView m_offerWallWebView = null;

    // Virtual methods.
    @Override 
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Get the resources we need.
        final int trialpayTitleLayoutId = GameActivity.getResource("layout", "trialpay_title_bar");
        final int trialpayDoneButtonId = GameActivity.getResource("id", "trialpay_done_button");

        // Create the web view.
        m_offerWallWebView = new WebView(this);
        m_offerWallWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // Use a custom title bar.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // FEATURE_CUSTOM_TITLE is requested before setContentView, and the title layout can only
        // be applied after it.
        setContentView(m_offerWallWebView);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, trialpayTitleLayoutId);

        // Enable JavaScript, wide viewport, overview mode and zoom controls.
        m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
        m_offerWallWebView.getSettings().setUseWideViewPort(true);
        m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);    
        m_offerWallWebView.getSettings().setBuiltInZoomControls(true);

        // Load the offer wall url.
        final Intent intent = getIntent();
        final String requestedUrl = intent.getDataString();
        // Only http and https URLs are loaded. Anything else leaves the view blank, and the done
        // button then closes at once.
        final String offerWallUrl = isWebUrl(requestedUrl) ? requestedUrl : null;
        if (offerWallUrl != null)
        {
            m_offerWallWebView.loadUrl(offerWallUrl);
        }

        m_offerWallWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                     // This prefix also matches https.
                     if (url.startsWith("http"))
                     {
                       // Open web URLs in the web view.
                       view.loadUrl(url);
                     }
                     else
                     {
                       // Strip the 'tpbow' prefix.
                       String marketUrl = url;
                       if (url.startsWith("tpbow"))
                       {
                         marketUrl = marketUrl.substring(5);
                       }

                       // Open other URLs in an external activity.
                       Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                       marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                       marketIntent.setComponent(null);
                       try
                       {
                         TrialpayWebViewActivity.this.startActivity(marketIntent);
                       }
                       catch (ActivityNotFoundException e)
                       {
                         // No app handles the link, so the page stays as it is.
                       }
                     }
                     // Always true, so the WebView never navigates on its own.
                     return true;
                }
            }
        );

        final Button done = (Button) findViewById(trialpayDoneButtonId);
        done.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // "tp_base_page=1" in the URL marks the base page. Otherwise the base page is
                    // reloaded and its history cleared, so back cannot return to inner pages. Until
                    // the first page has loaded the view is blank, and done closes at once.
                    if (offerWallUrl == null || m_offerWallWebView.getUrl() == null || m_offerWallWebView.getUrl().contains("tp_base_page=1"))
                    {
                        // Already on the base page, so close the offer wall.
                        setResult(RESULT_OK);
                        TrialpayWebViewActivity.this.finish();
                    }
                    else
                    {
                        m_offerWallWebView.loadUrl(offerWallUrl);
                        m_offerWallWebView.clearHistory();
                    }
                }
            }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Handle the back button by navigating the web view history.
        boolean handled = false;
        // Back is always consumed while the web view is visible. goBack falls through to the
        // default handling when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_offerWallWebView.getVisibility() == View.VISIBLE)
        {
            goBack(keyCode, event);
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

    // Internal methods.
    private static boolean isWebUrl(String url)
    {
        if (url == null)
        {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void goBack(int keyCode, KeyEvent event)
    {
        if (m_offerWallWebView.canGoBack() == true)
        {
            m_offerWallWebView.goBack();
        }
        else
        {
            super.onKeyDown(keyCode, event);
        }
    }
}
