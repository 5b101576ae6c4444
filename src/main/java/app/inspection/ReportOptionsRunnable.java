/*
 * Like ReportDialogRunnable, shows HTML in a WebView inside an AlertDialog. Here the print and
 * share buttons are added only when showPrint and showShare are set. WebBridge.ver3 sets both
 * flags from the record status and runs this on the UI thread.
 */
package app.inspection;

import android.app.AlertDialog;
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

public class ReportOptionsRunnable implements Runnable {
	public final InspectionHelper helper;
	public final String html;
	public final Context context;
	public final boolean showPrint, showShare;
	public final String title;
	
	public ReportOptionsRunnable(InspectionHelper helper, String html, Context context, boolean showPrint, boolean showShare, String title) {
		this.helper = helper;
		this.html = html;
		this.context = context;
		this.showPrint = showPrint;
		this.showShare = showShare;
		this.title = title;
	}
	
	@Override
	public void run(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View parentLayout = inflater.inflate(R.layout.webview, null, false);
		final WebView webView = (WebView)parentLayout.findViewById(R.id.rpt);
		AlertDialog.Builder
			mostrarRegistro = new AlertDialog.Builder(this.context);			
			mostrarRegistro.setIcon(R.mipmap.ic_launcher);
			mostrarRegistro.setTitle(R.string.title_activity_mostrar);
			// With both flags false, the dialog shows only the report, with no action buttons.
			if (this.showPrint){
				mostrarRegistro.setPositiveButton(R.string.lbl_print, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						helper.printWebView(context, webView);
					}
				});
			}
			if ( showShare ){
				DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						Intent smail = new Intent(Intent.ACTION_SEND);
						// The shared body comes from buildSignatureReport for the record id held
						// in title, not from the displayed HTML. The empty-string prefix below
						// turns a null result into the text null.
						String sContent = helper.buildSignatureReport(title);
						smail.setDataAndType(Uri.parse("mailto:"), "text/html"); // only email apps
						smail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)+" ["+helper.getCurrentDate()+"] ");
						smail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+sContent));
						context.startActivity(Intent.createChooser(smail,context.getString(R.string.app_name) ));
					}
				};
				// Botón de compartir
				mostrarRegistro.setNegativeButton(R.string.lbl_share, shareListener);
			}                    							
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
			// Content is loaded before the dialog exists, and the asset base URL lets relative
			// resources in the HTML resolve from the app's assets folder.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			webView.refreshDrawableState();
			// Vista con el WebView
			mostrarRegistro.setView(parentLayout);
			mostrarRegistro.create();
			// Builder.show creates and shows a dialog carrying the buttons and view set above.
			mostrarRegistro.show();
	}
}
