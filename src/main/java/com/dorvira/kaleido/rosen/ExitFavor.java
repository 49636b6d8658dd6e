/*
 * Ends the app: finishes every activity in the task's affinity, then the calling activity, then
 * stops the process with status 0.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

public class ExitFavor extends Activity  {

  public static long gMMI;
  private static final String TAG = "EXIT_FAVOR";

  public ExitFavor() {
  }

  public static int main(Activity myAppContext) {
    gMMI = ((RosenIF) myAppContext).getGMMIHandle();
    myAppContext.finishAffinity();
    myAppContext.finish();
    // System.exit does not return normally, so the return statement below is never reached.
    System.exit(0);
    return 0;
  }
}
