/*
 * Lets a host engine drive Android WebViews through a shared message memory that is reached via
 * RosenIF on the activity. main reads an action name and a view id from that memory, parses the
 * action's parameters and posts a MyWebGLThread task to the UI thread; those tasks act on
 * WebViewFavor instances. Each instance owns one KWebView. When nativeBrowser is below 1, the view
 * sits offscreen on a software layer, and each onDraw copies its pixels into a direct buffer that
 * is handed to the host as graphics content, followed by an update message. Otherwise the view is
 * drawn on screen at its position. Page scripts call window.sendToApp, which is injected on every
 * page start and finish and is answered by KWebViewInterface. Static vectors track live instances
 * by id and stored instances by their first URL.
 */
package com.dorvira.kaleido.rosen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import java.io.IOException;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Each instance registers itself as a Kandroid lifecycle callback in its constructor and
 * unregisters in destroy.
 */
public class WebViewFavor implements KandroidCallbackIF
{
  /**
   * Defines window.sendToApp as a forwarder to Skale.sendMessage. Skale is the name the
   * constructor registers KWebViewInterface under, so the two names must stay in step.
   */
  private static final String      WEB_VIEW_JS_CALLBACK_WRAPPER_FUNCTION = "window.sendToApp=function(s){Skale.sendMessage(s);}";
  /**
   * Keys and values read from message memory by main; the value stored under WEB_VIEW_ACTION_TO_DO
   * is compared with the action names below.
   */
  private static final String      WEB_VIEW_ACTION_TO_DO                 = "WEB_VIEW_ACTION_TO_DO";
  private static final String      WEB_VIEW_INIT                         = "WEB_VIEW_INIT";
  private static final String      WEB_VIEW_TOUCH_DOWN                   = "WEB_VIEW_TOUCH_DOWN";
  private static final String      WEB_VIEW_TOUCH_UP                     = "WEB_VIEW_TOUCH_UP";
  private static final String      WEB_VIEW_TOUCH_MOVE                   = "WEB_VIEW_TOUCH_MOVE";
  private static final String      WEB_VIEW_CURRENT_ID                   = "WEB_VIEW_CURRENT_ID";
  private static final String      WEB_VIEW_X                            = "WEB_VIEW_X";
  private static final String      WEB_VIEW_Y                            = "WEB_VIEW_Y";
  private static final String      WEB_VIEW_WIDTH                        = "WEB_VIEW_WIDTH";
  private static final String      WEB_VIEW_HEIGHT                       = "WEB_VIEW_HEIGHT";
  private static final String      WEB_VIEW_NATIVE                       = "WEB_VIEW_NATIVE";
  private static final String      WEB_VIEW_URL                          = "WEB_VIEW_URL";
  private static final String      WEB_VIEW_LOAD_URL                     = "WEB_VIEW_LOAD_URL";
  private static final String      WEB_VIEW_LOAD_DATA                    = "WEB_VIEW_LOAD_DATA";
  private static final String      WEB_VIEW_DATA_TYPE                    = "WEB_VIEW_DATA_TYPE";
  private static final String      WEB_VIEW_DATA                         = "WEB_VIEW_DATA";
  /**
   * Joined with the view id to make the key for uplink data; id 3 gives
   * "WEB_VIEW_RECEIVED_DATAS_3".
   */
  private static final String      WEB_VIEW_RECEIVED_DATAS_PREFIX        = "WEB_VIEW_RECEIVED_DATAS_";
  private static final String      WEB_VIEW_OPEN                         = "WEB_VIEW_OPEN";
  private static final String      WEB_VIEW_BACK                         = "WEB_VIEW_BACK";
  private static final String      WEB_VIEW_DESTROY                      = "WEB_VIEW_DESTROY";
  private static final String      WEB_VIEW_EVALUATE_JS                  = "WEB_VIEW_EVALUATE_JS";
  private static final String      WEB_VIEW_SCRIPT                       = "WEB_VIEW_SCRIPT";
  private static final String      WEB_VIEW_LOAD_DATA_WITH_BASE_URL      = "WEB_VIEW_LOAD_DATA_WITH_BASE_URL";
  private static final String      WEB_VIEW_DATA_HISTORY_URL             = "WEB_VIEW_DATA_HISTORY_URL";
  private static final String      WEB_VIEW_DATA_BASE_URL                = "WEB_VIEW_DATA_BASE_URL";
  /*
   * GMMI Messages
   */
  // Triggered when a webview is asking for a redraw
  public static final int          WEB_VIEW_ACTION_UPDATE_GRAPHICS       = 16581658;
  // Triggered when JS inside a web view is calling sendToApp
  public static final int          WEB_VIEW_ACTION_DATA_RECEIVED         = 16581659;

  private static final String      TAG                                  = "WEB_VIEW_FAVOR";

  private KWebView                 webView                              = null;
  private Activity                 factivity                            = null;
  private int                      id                                   = -1;
  /**
   * The -1 initializer applies to height alone; x, y and width start at 0 until the constructor
   * assigns all four.
   */
  private int                      x, y, width, height                  = -1;
  /**
   * Set by onTouchDown and reused by onTouchUp and onTouchMove, so later events report the same
   * gesture start.
   */
  private long                     downTime;
  /**
   * Written by KWebViewClient when a page starts or finishes loading, and read by open().
   */
  private String                   lastLoadedUrl                        = null;

  static private long              gMMI                                  = 0;
  /**
   * Below 1 selects the offscreen, host-painted mode; 1 or more selects the on-screen view. The
   * checks in this class use the tests < 1, >= 1 and > 0 for this split.
   */
  private int                      nativeBrowser                         = 0;
  /**
   * Set only by loadUrl; retrieveWebViewFavor matches against it.
   */
  private String                   initUrl                              = null;

  /**
   * Parallel vectors: entry i of webViewsIds belongs to entry i of webViewsInstances. add and
   * remove always change both, and addWebViewFavor creates both together.
   */
  static private Vector<Integer>   webViewsIds                          = null;
  static private Vector<WebViewFavor>   webViewsInstances                    = null;
  static private Vector<Integer>   storedWebViewsIds                    = null;
  static private Vector<WebViewFavor>   storedWebViewsInstances              = null;

  public class KWebViewInterface
  {
    public Activity activity;
    private int wwId;

    KWebViewInterface(Activity a, int _wwId)
    {
      activity = a;
      wwId = _wwId;
    }

    /**
     * Runs when page script calls Skale.sendMessage. It uses the enclosing WebViewFavor's
     * factivity and id, not this object's fields, so the key follows any later setId.
     */
    @JavascriptInterface
    public void sendMessage(String message)
    {
      // uplink message: store the data under this view's key in gmmi, then post a data-received message
      long lGMMI = ((RosenIF) factivity).getGMMIHandle();
      ((RosenIF) factivity).mmi_replaceMemData(lGMMI, WEB_VIEW_RECEIVED_DATAS_PREFIX + id, message);
      ((RosenIF) factivity).mmi_updateMessage(lGMMI, RosenIF.MSG_ACTION, WEB_VIEW_ACTION_DATA_RECEIVED, id);
    }
  }

  /**
   * Client used in on-screen mode. It only injects the sendToApp wrapper and posts no host
   * messages, because the view paints itself.
   */
  public class KWebViewClientNative extends WebViewClient
  {
    private WebViewFavor owner;

    public KWebViewClientNative(WebViewFavor wvh)
    {
      owner = wvh;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      // Injected at both start and finish so that sendToApp is defined for the page that ends up
      // loaded.
      owner.evaluateJs(WEB_VIEW_JS_CALLBACK_WRAPPER_FUNCTION);
      super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      owner.evaluateJs(WEB_VIEW_JS_CALLBACK_WRAPPER_FUNCTION);
      super.onPageStarted(view, url, favicon);
    }

  }// fin KWebViewClientNative

  /**
   * Client used in offscreen mode, where the host must be told about page changes so it can redraw
   * its copy.
   */
  public class KWebViewClient extends WebViewClient
  {
    private WebViewFavor owner;
    public KWebViewClient(WebViewFavor wvh)
    {
      owner = wvh;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Every navigation loads in this same view; returning true tells WebView the app has handled
      // the URL itself.
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      owner.evaluateJs(WEB_VIEW_JS_CALLBACK_WRAPPER_FUNCTION);
      owner.lastLoadedUrl = url;

      // Posts message code 1234567898 for this id before the superclass call, then an
      // update-graphics message, then a wakeup. onPageStarted below repeats the same sequence.
      long lGMMI = ((RosenIF) owner.factivity).getGMMIHandle();
      ((RosenIF) owner.factivity).mmi_inMessageWithLock(lGMMI, RosenIF.MSG_ACTION, 1234567898, owner.id);
      super.onPageFinished(view, url);
      ((RosenIF) owner.factivity).mmi_inMessageWithLock(lGMMI, RosenIF.MSG_ACTION, WEB_VIEW_ACTION_UPDATE_GRAPHICS, owner.id);
      ((RosenIF) factivity).mmi_wakeup(lGMMI);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      owner.evaluateJs(WEB_VIEW_JS_CALLBACK_WRAPPER_FUNCTION);
      owner.lastLoadedUrl = url;

      long lGMMI = ((RosenIF) owner.factivity).getGMMIHandle();
      ((RosenIF) owner.factivity).mmi_inMessageWithLock(lGMMI, RosenIF.MSG_ACTION, 1234567898, owner.id);
      super.onPageStarted(view, url, favicon);
      ((RosenIF) owner.factivity).mmi_inMessageWithLock(lGMMI, RosenIF.MSG_ACTION, WEB_VIEW_ACTION_UPDATE_GRAPHICS, owner.id);
      ((RosenIF) factivity).mmi_wakeup(lGMMI);
    }
  }

  /**
   * WebView subclass whose onDraw, in offscreen mode, renders into a private bitmap and publishes
   * the pixels to the host.
   */
  public class KWebView extends WebView
  {
    private ByteBuffer        fBuffer;
    private WebViewFavor      owner;
    private Bitmap            myBitmap = null;

    public KWebView(WebViewFavor wvh)
    {
      super(wvh.factivity);
      owner = wvh;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas)
    {
      // On-screen mode draws normally and publishes nothing.
      if(owner.nativeBrowser > 0)
      {
        super.onDraw(canvas);
        return;
      }
      Log.d(TAG, "onDraw "+owner.id);

      Log.d(TAG, "onDRAW************************************* START " + owner.id + " " + getScrollX() + "," + getScrollY() + "->"
      + canvas.getWidth() + " " + canvas.getHeight());

      // Bitmap and buffer are created together at width*height*4 bytes, since ARGB_8888 takes 4
      // bytes per pixel; 800x600 gives 1,920,000 bytes. resize nulls myBitmap so that both are
      // made again.
      if (myBitmap == null)
      {
        myBitmap = Bitmap.createBitmap(owner.width, owner.height, Bitmap.Config.ARGB_8888);
        fBuffer = ByteBuffer.allocateDirect(owner.width * owner.height * 4);
      }

      // Render the page into the offscreen bitmap
      canvas.setBitmap(myBitmap);
      // Draws the page into myBitmap, because the canvas was retargeted just before. This needs
      // the software layer set in the constructor.
      super.onDraw(canvas);

      ((Buffer) fBuffer).position(0);
      // copyPixelsToBuffer writes from the buffer's current position and advances it, so the
      // rewind before it is what lets each frame fit again.
      myBitmap.copyPixelsToBuffer(fBuffer);

      // The pixels are published under "WEB_VIEW_IMAGE_GRAPHICS_" plus the id, with the current
      // width and height, then an update message and a wakeup follow.
      long lGMMI = ((RosenIF) owner.factivity).getGMMIHandle();
      Log.d(TAG, "new image for " + owner.id);
      ((RosenIF) owner.factivity).mmi_setGraphicsContent(lGMMI, "WEB_VIEW_IMAGE_GRAPHICS_" + owner.id, fBuffer, owner.width,
      owner.height, 1);
      ((RosenIF) owner.factivity).mmi_updateMessage(lGMMI, RosenIF.MSG_ACTION, WEB_VIEW_ACTION_UPDATE_GRAPHICS, owner.id);
      ((RosenIF) factivity).mmi_wakeup(lGMMI);

    }

    public void refresh()
    {
    }

  }

  /**
   * factivity must be assigned before KWebView is built, because its constructor passes
   * owner.factivity to WebView.
   */
  public WebViewFavor(Activity _activity, int _id, int _x, int _y, int _w, int _h, int _native)
  {
    factivity = _activity;
    id = _id;
    x = _x;
    y = _y;
    width = _w;
    height = _h;
    lastLoadedUrl = null;
    nativeBrowser = _native;

    webView = new KWebView(this);
    // html5, javascript allowed
    webView.addJavascriptInterface(new KWebViewInterface(factivity, id), "Skale");

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);

    // The software layer makes the view draw through a software canvas, which KWebView.onDraw can
    // point at its own bitmap.
    if(nativeBrowser < 1)
    {
      webView.setWebViewClient(new KWebViewClient(this));
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    else
    {
      webView.setWebViewClient(new KWebViewClientNative(this));
    }

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
    webView.setLayoutParams(layoutParams);
    // Adds the view over the activity's content at width by height pixels. resize and destroy
    // later remove it from this parent.
    factivity.addContentView(webView, layoutParams);
    webView.setVisibility(View.VISIBLE);

    View view = ((RosenIF) factivity).getKView();
    if (nativeBrowser >= 1)
    {
      // On-screen mode places the view at x,y, which main has already converted from design to
      // native coordinates.
      webView.setX(x);
      webView.setY(y);
      webView.setFocusableInTouchMode(true);
      WebSettings ws = webView.getSettings();
      ws.setBuiltInZoomControls(true);

    }
    else
    {
      // js rendered browser is always offscreen because content is painted somewhere else
      webView.setX(view.getWidth());
      webView.setY(view.getHeight());
    }
    // register for the activity lifecycle callbacks
    ((RosenIF) factivity).addKandroidCallback(this);

  }

  @SuppressLint("NewApi")
  protected void loadUrl(String url)
  {
    // Remembered so that retrieveWebViewFavor can find this instance by the URL it was first
    // given.
    initUrl = url;
    webView.loadUrl(url);
  }

  @SuppressLint("NewApi")
  protected void loadData(String mimeType, String data)
  {
    // WebView.loadData takes the data first and the MIME type second, the reverse of this method's
    // parameters; the encoding is passed as null.
    webView.loadData(data,mimeType,null);
  }

  @SuppressLint("NewApi")
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String historyUrl)
  {
    // The encoding argument is null here as well; baseUrl resolves relative links and historyUrl
    // is used for history.
    webView.loadDataWithBaseURL(baseUrl,data,mimeType,null,historyUrl);
  }

  /**
   * Builds a synthetic touch event at view-local pixel coordinates with meta state 0 and
   * dispatches it straight to the WebView.
   */
  protected void onTouchDown(int _x, int _y)
  {
    downTime = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, _x, _y, 0);
    webView.dispatchTouchEvent(e);
  }

  protected void onTouchUp(int _x, int _y)
  {
    // Uses the stored downTime; if no down event came first, the event reports a down time of 0.
    MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, _x, _y, 0);
    webView.dispatchTouchEvent(e);
  }

  protected void onTouchMove(int _x, int _y)
  {
    MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, _x, _y, 0);
    webView.dispatchTouchEvent(e);
  }

  protected void open()
  {
    // Only KWebViewClient sets lastLoadedUrl, so in on-screen mode, or before any page starts,
    // this does nothing.
    if (lastLoadedUrl != null)
    {
      // Hands the last URL to whichever app handles ACTION_VIEW for it.
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(lastLoadedUrl));
      factivity.startActivity(i);
    }
  }

  protected void destroy()
  {
    ((FrameLayout)webView.getParent()).removeView(webView);
    // The view is detached before it is destroyed. It is then nulled, so evaluateJs from late page
    // callbacks returns early.
    webView.destroy();
    webView = null;
    // Removes the registry entry by the current id, then drops this instance from the stored list
    // and from the lifecycle callbacks.
    removeWebViewFavor(id);
    storedWebViewsInstances.remove(this);
    ((RosenIF) factivity).removeKandroidCallback(this);
  }

  protected void back()
  {
    // goBack is called only when the view has history to return to.
    if (webView.canGoBack())
    {
      webView.goBack();
    }
  }

  protected void hide()
  {
    webView.setVisibility(View.GONE);
  }

  protected void show()
  {
    webView.setVisibility(View.VISIBLE);
  }

  protected void evaluateJs(String script)
  {
    // a destroyed view may still report the page it was loading
    if (webView == null) return;
    // The callback receives the script result as JSON text. The lenient reader accepts a bare
    // value, so a script yielding "ok" arrives as "\"ok\"" and prints ___ok___. Null and
    // non-string results print nothing.
    webView.evaluateJavascript(script, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String s) {
        try {
          JsonReader reader = new JsonReader(new StringReader(s));

          // Must set lenient to parse single values
          reader.setLenient(true);

          try {
            if(reader.peek() != JsonToken.NULL) {
              if (reader.peek() == JsonToken.STRING) {
                String msg = reader.nextString();
                if(msg != null) {
                  System.out.println("___"+msg+"___");
                }
              }
            }
          } catch (IOException e) {
            Log.e("TAG", "MainActivity: IOException", e);

          } finally {
            try {
              reader.close();
            } catch (IOException e) {
              // NOOP
            }
          }
        } catch (Exception e) {
          Log.e("TAG", "MainActivity: Exception", e);
        }
      }
    });
  }

  protected String getInitUrl()
  {
    return initUrl;
  }

  /**
   * Changes the id used for uplink keys and messages, but not the id already recorded in
   * webViewsIds.
   */
  protected void setId(int _id)
  {
    id = _id;
  }

  /**
   * Sets the view position as given; no design-to-native conversion is done here.
   */
  public void moveTo(int _x, int _y)
  {
    webView.setX(_x);
    webView.setY(_y);
  }

  /**
   * Stores the new size for the next offscreen bitmap, then re-attaches the view so that the new
   * layout params take effect.
   */
  public void resize(int w, int h)
  {
    width = w;
    height = h;
    // the offscreen bitmap is made again at the new size on the next draw
    webView.myBitmap = null;
    ((ViewGroup)webView.getParent()).removeView(webView);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(w, h);
    webView.setLayoutParams(layoutParams);
    factivity.addContentView(webView, layoutParams);
  }

  @Override
  public void onKandroidPause()
  {
  }

  @Override
  public void onKandroidStop()
  {
  }

  @Override
  public void onKandroidResume()
  {
  }

  @Override
  public void onKandroidStart()
  {
  }

  @Override
  public void onKandroidRestart()
  {
  }

  /**
   * Every live instance is registered, so each one clears the shared lists on destroy; clearing a
   * list that is already empty changes nothing.
   */
  @Override
  public void onKandroidDestroy()
  {
    // the views go with the activity that holds them
    storedWebViewsInstances.clear();

    webViewsInstances.clear();
    webViewsIds.clear();
  }

  @Override
  public void onKandroidNewIntent(Context context, Intent intent)
  {
  }

  /**
   * Appends without checking for duplicates. With a repeated id, find returns the earliest entry
   * and remove deletes only that one.
   */
  static protected void addWebViewFavor(int id, WebViewFavor vw)
  {
    if (webViewsIds == null)
    {
      webViewsIds = new Vector<Integer>();
      webViewsInstances = new Vector<WebViewFavor>();
    }
    webViewsIds.addElement(id);
    webViewsInstances.addElement(vw);
  }
  /**
   * The stored list is created on first use and kept apart from the id registry;
   * retrieveWebViewFavor searches it by initUrl.
   */
  static protected void storeWebViewFavor(WebViewFavor vw)
  {
    if (storedWebViewsInstances == null)
    {
      storedWebViewsInstances = new Vector<WebViewFavor>();
    }
    storedWebViewsInstances.addElement(vw);
  }

  /**
   * Linear search returning the instance paired with the first matching id, or null if there is
   * none or the registry was never created.
   */
  static protected WebViewFavor findWebViewFavor(int id)
  {
    if (webViewsIds == null) return null;
    for (int i = 0; i < webViewsIds.size(); i++)
    {
      if (webViewsIds.elementAt(i).intValue() == id)
      {
        return webViewsInstances.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Returns the first stored instance whose initUrl equals url, or null if none matches.
   */
  static protected WebViewFavor retrieveWebViewFavor(String url)
  {
    if (storedWebViewsInstances == null) return null;
    for (int i = 0; i < storedWebViewsInstances.size(); i++)
    {
      WebViewFavor vw = storedWebViewsInstances.get(i);
      String curl = vw.getInitUrl();
      if (curl.equals(url))
      {
        return vw;
      }
    }
    return null;
  }

  /**
   * Deletes the matching pair from both parallel vectors at the same index, keeping them aligned;
   * returns false when the id is absent.
   */
  protected static boolean removeWebViewFavor(int id)
  {
    if (webViewsIds == null) return false;
    for (int i = 0; i < webViewsIds.size(); i++)
    {
      if (webViewsIds.elementAt(i).intValue() == id)
      {
        webViewsIds.removeElementAt(i);
        webViewsInstances.removeElementAt(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 1 when a known action was posted to the UI thread and 0 when the action is absent or
   * unknown. The posted task runs later, after main has returned. Integer.parseInt throws
   * NumberFormatException on a missing or non-numeric parameter.
   */
  public static int main(Activity activity)
  {
    RosenIF rosenIF = (RosenIF) activity;
    long lGMMI = rosenIF.getGMMIHandle();
    String doWhat = rosenIF.findStringData(lGMMI, WEB_VIEW_ACTION_TO_DO);
    // The id is read before the action is known; every branch passes it first, or second after the
    // activity for LOAD_URL.
    int id = rosenIF.mmi_int_read(lGMMI, WEB_VIEW_CURRENT_ID);
    if(doWhat!=null)
    {
      if (doWhat.equals(WEB_VIEW_TOUCH_MOVE))
      {
        String px = rosenIF.findStringData(lGMMI,WEB_VIEW_X);
        String py = rosenIF.findStringData(lGMMI,WEB_VIEW_Y);
        // Touch coordinates are passed through without the design-to-native conversion that
        // LOAD_URL applies.
        int x= Integer.parseInt(px);
        int y = Integer.parseInt(py);
        Vector<Integer> params = new Vector<>();
        params.addElement(id);
        params.addElement(x);
        params.addElement(y);
        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_TOUCH_MOVE, params));
      }
      else if (doWhat.equals(WEB_VIEW_TOUCH_DOWN))
      {
        String px = rosenIF.findStringData(lGMMI,WEB_VIEW_X);
        String py = rosenIF.findStringData(lGMMI,WEB_VIEW_Y);
        int x= Integer.parseInt(px);
        int y = Integer.parseInt(py);
        Vector<Integer> params = new Vector<>();
        params.addElement(id);
        params.addElement(x);
        params.addElement(y);
        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_TOUCH_DOWN, params));
      }
      else if (doWhat.equals(WEB_VIEW_TOUCH_UP))
      {
        String px = rosenIF.findStringData(lGMMI,WEB_VIEW_X);
        String py = rosenIF.findStringData(lGMMI,WEB_VIEW_Y);
        int x= Integer.parseInt(px);
        int y = Integer.parseInt(py);
        Vector<Integer> params = new Vector<Integer>();
        params.addElement(id);
        params.addElement(x);
        params.addElement(y);
        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_TOUCH_UP, params));
      }
      else if (doWhat.equals(WEB_VIEW_LOAD_DATA_WITH_BASE_URL))
      {
        String dataBaseUrl = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA_BASE_URL);
        String data = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA);
        String dataType = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA_TYPE);
        String historyUrl = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA_HISTORY_URL);

        Vector<Object> params = new Vector<>();
        params.addElement(id);
        params.addElement(dataBaseUrl);
        params.addElement(data);
        params.addElement(dataType);
        params.addElement(historyUrl);
        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_LOAD_DATA_WITH_BASE_URL, params));
      }
      else if (doWhat.equals(WEB_VIEW_LOAD_URL))
      {
        String px = rosenIF.findStringData(lGMMI,WEB_VIEW_X);
        String py = rosenIF.findStringData(lGMMI,WEB_VIEW_Y);
        String pw = rosenIF.findStringData(lGMMI,WEB_VIEW_WIDTH);
        String ph = rosenIF.findStringData(lGMMI,WEB_VIEW_HEIGHT);
        int x= Integer.parseInt(px);
        int y = Integer.parseInt(py);
        int w= Integer.parseInt(pw);
        int h = Integer.parseInt(ph);
        // Clamps the box to the design area before conversion. With design width 1080, x=900 and
        // w=300, w becomes 180.
        if (x+w > rosenIF.getDesignWidth()) w = rosenIF.getDesignWidth()-x;
        if (y+h > rosenIF.getDesignHeight()) h = rosenIF.getDesignHeight()-y;
        String p = rosenIF.findStringData(lGMMI,WEB_VIEW_NATIVE);
        int nativeBrowser = Integer.parseInt(p);
        // The position and lengths are converted from design units to native pixels, the units the
        // constructor uses for layout and placement.
        Point pos = rosenIF.convertDesignCoordinateToNativeCoordinate(x, y);
        x = pos.x;
        y = pos.y;
        w = rosenIF.convertDesignLengthToNativeLength(w);
        h = rosenIF.convertDesignLengthToNativeLength(h);

        String url = rosenIF.findStringData(lGMMI,WEB_VIEW_URL);

        // A positional list read by the ACTION_LOAD_URL task, so the order activity, id, x, y, w,
        // h, native, url must stay in step with it.
        Vector<Object> params = new Vector<>();
        params.addElement(activity);
        params.addElement(id);
        params.addElement(x);
        params.addElement(y);
        params.addElement(w);
        params.addElement(h);
        params.addElement(nativeBrowser);
        params.addElement(url);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_LOAD_URL, params));
      }
      else if (doWhat.equals(WEB_VIEW_LOAD_DATA))
      {
        String mimeType = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA_TYPE);
        String data = rosenIF.findStringData(lGMMI,WEB_VIEW_DATA);

        Vector<Object> params = new Vector<>();
        params.addElement(id);
        params.addElement(mimeType);
        params.addElement(data);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_LOAD_DATA, params));
      }
      else if (doWhat.equals(WEB_VIEW_OPEN))
      {
        Vector<Object> params = new Vector<>();
        params.addElement(id);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_OPEN, params));
      }
      else if (doWhat.equals(WEB_VIEW_BACK))
      {
        Vector<Object> params = new Vector<>();
        params.addElement(id);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_BACK, params));
      }
      else if (doWhat.equals(WEB_VIEW_DESTROY))
      {
        Vector<Object> params = new Vector<Object>();
        params.addElement(id);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_DESTROY, params));
      }
      else if (doWhat.equals(WEB_VIEW_EVALUATE_JS))
      {
        String script = rosenIF.findStringData(lGMMI,WEB_VIEW_SCRIPT);

        Vector<Object> params = new Vector<>();
        params.addElement(id);
        params.addElement(script);

        activity.runOnUiThread(new MyWebGLThread(MyWebGLThread.ACTION_EVALUATE_JS, params));
      }
      else
      {
        return 0;
      }
      return 1;
    }

    return 0;
  }

}
