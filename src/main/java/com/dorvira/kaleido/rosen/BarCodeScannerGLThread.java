/*
 * Runs on the UI thread, posted by BarCodeScannerFavor.main, and either builds a scanner and
 * registers it under its id or destroys and unregisters the scanner with a given id. params is
 * positional: for init the activity, then id, x, y, width and height as Integers; for destroy only
 * the id.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.util.Log;

import java.util.List;

class BarCodeScannerGLThread implements Runnable {
  public static final int ACTION_INIT = 0;
  public static final int ACTION_DESTROY = 1;

  private int action;
  private List<Object> params;

  public BarCodeScannerGLThread(int action, List params) {
    this.action = action;
    this.params = params;
  }

  public void run() {
    if (action == ACTION_INIT) {
      Activity activity = (Activity) params.get(0);

      int id = ((Integer) params.get(1)).intValue();
      int x = ((Integer) params.get(2)).intValue();
      int y = ((Integer) params.get(3)).intValue();
      int width = ((Integer) params.get(4)).intValue();
      int height = ((Integer) params.get(5)).intValue();

      BarCodeScannerFavor.addBarCodeScannerFavor(id, new BarCodeScannerFavor(activity, id, x, y, width, height));

      return;

    } else if (action == ACTION_DESTROY) {
      Log.d("MASKE", "ACTION_DESTROY");

      int id = ((Integer) params.get(0)).intValue();
      Log.d("MASKE", "ACTION_DESTROY id=" + id);

      BarCodeScannerFavor barcodescannerFavor = BarCodeScannerFavor.findBarCodeScannerFavor(id);
      // An unknown id is ignored; destroy runs before removal, while the instance is still in the
      // map.
      if (barcodescannerFavor != null) {

        barcodescannerFavor.destroy();
        BarCodeScannerFavor.removeBarCodeScannerFavor(id);
      }

    }
  }
}
