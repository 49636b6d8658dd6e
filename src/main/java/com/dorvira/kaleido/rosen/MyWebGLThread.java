/*
 * Runs one queued operation on a web view favor, chosen by an action code and fed by a positional
 * Vector of arguments fixed at construction. Only the load-URL action can create a WebViewFavor.
 * Every other action looks one up by id through WebViewFavor.findWebViewFavor and acts on it. So a
 * load-URL must register an id before later load, touch, open, back, evaluate or destroy actions
 * for that id do anything.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;

import java.util.Vector;

class MyWebGLThread implements Runnable {
	public static final int ACTION_INIT               = 0;
	public static final int ACTION_LOAD_URL           = 1;
    public static final int ACTION_LOAD_DATA          = 2;
	public static final int ACTION_TOUCH_DOWN         = 3;
	public static final int ACTION_TOUCH_MOVE         = 4;
	public static final int ACTION_TOUCH_UP           = 5;
	public static final int ACTION_OPEN               = 6;
	public static final int ACTION_BACK               = 7;
	public static final int ACTION_DESTROY            = 8;
	public static final int ACTION_EVALUATE_JS        = 9;
	public static final int ACTION_LOAD_DATA_WITH_BASE_URL        = 10;

	
	/**
	 * One of the ACTION_ constants. run tests it against each branch in turn, and a code with no
	 * branch makes run return without effect.
	 */
	private int action;
	/**
	 * Arguments in the order the matching branch reads them. Each Integer is unboxed by cast, so
	 * an element of another type throws ClassCastException at that read.
	 */
	private Vector params;
	
	public MyWebGLThread (int action, Vector params)
	{
		this.action = action;
		this.params = params;
	}
	

	@SuppressWarnings("deprecation")
	public void run() 
	{
		// Params: activity, id, x, y, w, h, native browser, url.
		if (action == ACTION_LOAD_URL)
		{
			Activity activity  = (Activity) params.elementAt(0);
			int fav_id         = (Integer) params.elementAt(1);
			int x              = (Integer) params.elementAt(2);
			int y              = (Integer) params.elementAt(3);
			int w              = (Integer) params.elementAt(4);
			int h              = (Integer) params.elementAt(5);
			int nativeBrowser  = (Integer) params.elementAt(6);
			String url_adr     = (String)  params.elementAt(7);
			
			// A favor stored earlier for this URL is looked up first, so reopening the same
			// address reuses that view instead of building a new one.
			WebViewFavor web = WebViewFavor.retrieveWebViewFavor(url_adr);
			if (web == null)
			{
				WebViewFavor webViewFavor = new WebViewFavor(activity, fav_id, x, y, w, h, nativeBrowser);
				WebViewFavor.addWebViewFavor(fav_id, webViewFavor);
				// The favor is read back from the id registry rather than used directly. Storing
				// and loading only happen once it is registered under fav_id.
				webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
				if (webViewFavor != null)
				{
					WebViewFavor.storeWebViewFavor(webViewFavor); // favor creation storage
					webViewFavor.loadUrl(url_adr);				
				} 
			}
			else
			{
				// On the reuse path the stored view takes the new geometry and the new id, then is
				// shown again without loadUrl, so its current page stays.
				web.moveTo(x, y);
				web.resize(w, h);
				WebViewFavor.addWebViewFavor(fav_id, web);
				web.setId(fav_id);
				web.show();
			}
		}
        else if(action == ACTION_LOAD_DATA)
        {
        	// Params: id, mime type, data. An unknown id is ignored, as in every branch below.
        	int fav_id      = (Integer) params.elementAt(0);
        	String mimeType = (String) params.elementAt(1);
        	String data     = (String) params.elementAt(2);

            WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
            if (webViewFavor != null)
            {
                webViewFavor.loadData(mimeType, data);
            }
        }
		else if(action == ACTION_LOAD_DATA_WITH_BASE_URL)
		{
        	// Params: id, base URL, data, mime type, history URL.
        	int fav_id         = (Integer) params.elementAt(0);
        	// The order differs from the load-data branch: data comes before the mime type, which
        	// is element 3 here instead of element 1.
        	String baseUrl     = (String) params.elementAt(1);
        	String data        = (String) params.elementAt(2);
        	String mimeType    = (String) params.elementAt(3);
        	String historyUrl  = (String) params.elementAt(4);

            WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
            if (webViewFavor != null)
            {
                webViewFavor.loadDataWithBaseURL(baseUrl, data, mimeType, historyUrl);
            }
		}
		
		
		else if(action == ACTION_TOUCH_DOWN)
		{
			int fav_id = (Integer) params.elementAt(0);
			int x      = (Integer) params.elementAt(1);
			int y      = (Integer) params.elementAt(2);
			
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
			if (webViewFavor != null)
			{
				webViewFavor.onTouchDown(x, y);
			}
		}
		else if(action == ACTION_TOUCH_MOVE)
		{
			int fav_id = (Integer) params.elementAt(0);
			int x      = (Integer) params.elementAt(1);
			int y      = (Integer) params.elementAt(2);
			
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
			if (webViewFavor != null)
			{
				webViewFavor.onTouchMove(x, y);
			}
		}
		else if(action == ACTION_TOUCH_UP)
		{
			int fav_id = (Integer) params.elementAt(0);
			int x      = (Integer) params.elementAt(1);
			int y      = (Integer) params.elementAt(2);
			
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
			if (webViewFavor != null)
			{
				webViewFavor.onTouchUp(x, y);
			}
		}
		else if(action == ACTION_OPEN)
		{
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor((Integer) params.elementAt(0));
			if (webViewFavor != null)
			{
				webViewFavor.open();
			}
		}
		else if(action == ACTION_BACK)
		{
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor((Integer) params.elementAt(0));
			if (webViewFavor != null)
			{
				webViewFavor.back();
			}
		}
		else if(action == ACTION_DESTROY)
		{
			int fav_id = (Integer) params.elementAt(0);
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
			if (webViewFavor != null)
			{
				// Hiding comes first, while the favor is still registered. After removal, any
				// later action with this id finds nothing and is ignored until a load-URL
				// registers the id again.
				webViewFavor.hide();
				WebViewFavor.removeWebViewFavor(fav_id);
			}
		}
		else if(action == ACTION_EVALUATE_JS)
		{
			int fav_id = (Integer) params.elementAt(0);
			String js = (String) params.elementAt(1);
			
			WebViewFavor webViewFavor = WebViewFavor.findWebViewFavor(fav_id);
			if (webViewFavor != null)
			{
				webViewFavor.evaluateJs(js);
			}
		}
	}
	
}
