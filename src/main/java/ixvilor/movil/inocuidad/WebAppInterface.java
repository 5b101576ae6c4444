/*
 * Exposes methods that JavaScript in a WebView can call, each posting its work to the main thread.
 * The constructor binds a Handler to the context's main looper. Every @JavascriptInterface method
 * wraps its action in a Runnable sent through runOnUiThread, so alerts and detail or report views
 * open on the UI thread rather than on the bridge thread that JavaScript calls arrive on. Errors
 * are printed and never passed back to the page.
 */
package ixvilor.movil.inocuidad;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface {
	Context cntxt;
    FuncionesGenerales func;
    Handler handler;
    DBHelper dbH;
    WebView wv;
    
    WebAppInterface(Context cntxt, WebView wv){
        this.cntxt = cntxt;
        // Bound to the main looper so runOnUiThread can move bridge calls onto the UI thread.
        this.handler = new Handler(this.cntxt.getMainLooper());
        this.func = new FuncionesGenerales(this.cntxt);
        this.dbH = new DBHelper(this.cntxt, "db_Inocuidad Modulos", null, 2);
        this.wv = wv;
    }    
    private void runOnUiThread(Runnable r){
        this.handler.post(r);
    }   
    /**
     * Only shows the "updated" alert on the UI thread.
     */
    @JavascriptInterface
    public void eliminar(final int ind){    	
    	try{    	    
    	    Map<String, String> mp = new HashMap<String, String>();
    		mp.put("status", "0");
    	    runOnUiThread(new Runnable(){
        		@Override
            	public void run(){
        	    	try {            	    	
            	    	func.alert(cntxt.getString(R.string.msg_actualizado));
        	    	} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	});    		  		
    	}catch (Exception e){
    			e.printStackTrace();
        }           
    }
    
    /**
     * Opens the detail view for record ind of the table named by the page, passing the index as
     * text.
     */
    @JavascriptInterface
    public void ver(final int ind, final String table){
    	try{
    		runOnUiThread(new Runnable(){
        		@Override
            	public void run(){
        	    	try {            	    	
        	    		func.viewDetail(cntxt, table, String.valueOf(ind));
        	    	} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	});
    	}catch (Exception e){
			e.printStackTrace();
        }
    }
    
    /**
     * Builds the report HTML for record ind and shows it, passing true to showRpt.
     */
    @JavascriptInterface
    public void ver2(final int ind){
    	try{
    		runOnUiThread(new Runnable(){
        		@Override
            	public void run(){
        	    	try {
        	    		func.showRpt(cntxt, func.getHTMLVALRPT(String.valueOf(ind)), String.valueOf(ind), true);
        	    	} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	});
    	}catch (Exception e){
			e.printStackTrace();
        }
    }
    
    /**
     * Like ver, but also passes tbl_id to the location detail view.
     */
    @JavascriptInterface
    public void ver_ubic(final int ind, final String table, final String tbl_id){
    	try{
    		runOnUiThread(new Runnable(){
        		@Override
            	public void run(){
        	    	try {            	    	
        	    		func.viewDetail_ubic(cntxt, table, String.valueOf(ind), tbl_id);
        	    	} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	});
    	}catch (Exception e){
			e.printStackTrace();
        }
    }
}
