/*
 * Shows an HTML report in a dialog. It inflates the webview layout and sets up its WebView for
 * JavaScript, zoom and fit-to-width display. It then loads the HTML string and uses the whole
 * inflated view as the dialog body. It inflates views and shows a dialog, so it has to run on the
 * UI thread.
 */
package app.inspection;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ixvilor.movil.inocuidad2.R;

public class ReportRunnable implements Runnable {
    public final Context context;
    public final String title;
    public final String html;

    public ReportRunnable(InspectionHelper helper, String html, Context context, String title) {
        this.html = html;
        this.context = context;
        this.title = title;
    }

    @Override
    public void run() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.webview, null, false);
        WebView mWebView = (WebView) view.findViewById(R.id.rpt);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle(title);

        // Setting any WebViewClient keeps link clicks inside this WebView rather than handing them
        // to an external browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport lays the page out at its own width and then zooms out
        // to fit the dialog.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings()
                .setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NORMAL);
        mWebView
                .setBackgroundColor(
                        context.getResources().getColor(android.R.color.transparent));
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // The asset base URL lets relative paths in the HTML, such as images or stylesheets, load
        // from the app's assets folder.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html",
                "utf-8", null);
        mWebView.refreshDrawableState();
        // use the inflated report layout as the dialog's custom view
        alert.setView(view);
        alert.create();
        alert.show();


    }

}
