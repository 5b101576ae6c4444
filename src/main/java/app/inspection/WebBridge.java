/*
 * Gives JavaScript in a WebView methods for acting on visit records. Each @JavascriptInterface
 * method is called on the WebView's bridge thread, so it posts its work as a Runnable to a
 * main-looper Handler, where toasts and dialogs may run. ver shows a detail dialog and ver_ubic
 * the same with a location. ver2 shows report HTML through ReportDialogRunnable, and ver3 shows a
 * ReportGenerator template through ReportOptionsRunnable.
 */
package app.inspection;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ixvilor.movil.inocuidad2.R;

public class WebBridge {
	public Context context;
	public Handler handler;
    public InspectionHelper helper;
	
	public WebBridge(Context context, WebView webview){
		this.context = context;
		// Bound to the main looper, so every posted Runnable runs on the UI thread, whatever
		// thread calls the bridge.
		handler = new Handler(this.context.getMainLooper());
		helper =  new InspectionHelper(this.context);
        VisitDatabase db = new VisitDatabase(this.context, "db_Inocuidad Modulos", null, 105);    
	}
	
	@JavascriptInterface
    public void eliminar(final int idx) {
        try{
			Map<String, Object> params = new HashMap<String, Object>();
            params.put("status", "0");
            Runnable webBridgeRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.showToast(context.getString(R.string.msg_actualizado));
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            // Posted rather than shown directly because this method is called off the UI thread.
            handler.post( webBridgeRunner );
        } catch ( Exception e) { e.printStackTrace(); }
    }
    @JavascriptInterface
    public void ver(final int idx, final String visitStatus){
        try {
            Runnable webBridgeRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.showDetailDialog(context, visitStatus, String.valueOf(idx));
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            handler.post( webBridgeRunner );
        } catch (Exception e) { e.printStackTrace(); }
    }
    @JavascriptInterface
    public void ver2(final int idx){
        try {
            Runnable webBridgeRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        String html = helper.buildReportHtml(String.valueOf(idx));
                        // ver2 and ver3 need an Activity context; with any other context this cast
                        // throws, the error is logged and no dialog appears.
                        Activity activity = (Activity) context;
                        try {
                            // The code is already on the UI thread here, so runOnUiThread runs the
                            // dialog builder at once. The record id doubles as the share report
                            // title.
                            activity.runOnUiThread(new ReportDialogRunnable(helper, html, context, String.valueOf(idx)));
                        } catch (Exception e) { e.printStackTrace(); }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            handler.post( webBridgeRunner );
        } catch (Exception e) { e.printStackTrace(); }
    }
    @JavascriptInterface
    public void ver3(final int recordId, final String status) {
        try {
            Runnable webBridgeRunner = new Runnable() {
                @Override
                public void run() {
                    try {                        
                        ReportGenerator rgen = new ReportGenerator(context, String.valueOf(recordId));
                        Set<String> displayPrint = new HashSet<String>();
                        displayPrint.add("enviado");
                        displayPrint.add("por enviar");
                        boolean showPrint = false;
                        boolean showShare = false;
                        // Print and share are offered only for the statuses enviado and por
                        // enviar, in any letter case. Enviado turns both on, any other status
                        // shows the report without buttons, and a null status throws before the
                        // dialog is built.
                        if (displayPrint.contains(status.toLowerCase()) ){
                            showPrint = true;
                            showShare = true;
                        }                            
                        String html = rgen.loadTemplate();
                        Activity activity = (Activity) context;
                        try {
                            activity.runOnUiThread(new ReportOptionsRunnable(helper, html, context, showPrint, showShare, String.valueOf(recordId)));
                        } catch (Exception e) { e.printStackTrace(); }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            handler.post( webBridgeRunner );
        } catch (Exception e) { e.printStackTrace(); }
    }
    @JavascriptInterface
    public void ver_ubic(final int idx, final String visitStatus, final String location){
        try {
            Runnable webBridgeRunner = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Works like ver, but the location string is passed on to the triple
                        // detail dialog.
                        helper.showTripleDetailDialog(context, visitStatus, String.valueOf(idx), location);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            handler.post( webBridgeRunner );
        } catch (Exception e) { e.printStackTrace(); }
    }
}
