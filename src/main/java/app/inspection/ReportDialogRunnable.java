/*
 * Shows a report by loading the given HTML into a WebView inside an AlertDialog with print and
 * share buttons. It builds views and starts activities, so it must run on the UI thread;
 * WebBridge.ver2 hands it to runOnUiThread.
 */
package app.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ixvilor.movil.inocuidad2.R;

public class ReportDialogRunnable implements Runnable {
	public final InspectionHelper helper;
	public final String html;
	public final Context context;
	public final String title;
	
	public ReportDialogRunnable(InspectionHelper helper, String html, Context context, String title) {
		this.helper = helper;
		this.html = html;
		this.context = context;
		this.title = title;
	}
	
	@Override
	public void run(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View parentLayout = inflater.inflate(R.layout.webview, null, false);
		// Declared final so the print listener below can capture the same WebView that displays
		// the report.
		final WebView webView = (WebView)parentLayout.findViewById(R.id.rpt);
		AlertDialog.Builder
			mostrarRegistro = new AlertDialog.Builder(this.context);			
			mostrarRegistro.setIcon(R.mipmap.ic_launcher);
			mostrarRegistro.setTitle(R.string.title_activity_mostrar);
			mostrarRegistro.setPositiveButton(R.string.lbl_print, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					helper.printWebView(context, webView);
				}
			});
			DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					Intent smail = new Intent(Intent.ACTION_SEND);
					// The shared text is built by buildSignatureReport from title, not from the
					// HTML shown, and WebBridge passes the record id as title.
					String sContent = helper.buildSignatureReport(title);
					smail.setDataAndType(Uri.parse("mailto:"), "text/html"); // only email apps
					// The subject is the app name followed by the current date in brackets.
					smail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " ["+helper.getCurrentDate()+"] ");
					// The empty-string prefix turns a null report into the text null instead of
					// throwing.
					smail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+sContent));
					context.startActivity(Intent.createChooser(smail, context.getString(R.string.app_name) ));
				}
			};
			// Botón de compartir y vista con el WebView
			mostrarRegistro.setNegativeButton(R.string.lbl_share, shareListener);
			mostrarRegistro.setView(parentLayout);
            // The dialog is created here but shown last, after the WebView is configured and
            // loaded.
            Dialog reportDialog = mostrarRegistro.create();
            webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {}
			});
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)		;
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);				
			webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			webView.setVerticalScrollBarEnabled(true);
			webView.getSettings().setSupportZoom(true);						
			webView.getSettings().setBuiltInZoomControls(true);
			// The asset base URL lets relative links in the HTML, such as stylesheets or images,
			// resolve against the app's assets folder.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			webView.refreshDrawableState();
			reportDialog.show();
	}
}
