package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.skale.KAndroid;
import com.dorvira.utils.PFFavorsUtils;

import java.util.List;

/**
 * One shared instance holds the last dial intent so the permission callback can place the call
 * after a grant.
 */
public class CallOut implements RequestPermissionsCallbackIF {
  private static final int SKALE_PERMISSIONS_REQUEST_CALL_PHONE = 311212;

  /**
   * Set once; the first activity passed in is the one registered for permission results.
   */
  private static CallOut instance;
  private static final String TAG="CALL_OUT";
  private static final String KEY_NUMBER_TO_CALL="KEY_NUMBER_TO_CALL";
  private Intent dial = null;


  CallOut(Activity activity) {
    ((RosenIF) activity).addRequestPermissionsCallback(this);
  }

  private void setDialIntent(Intent pIntent) {
    dial = pIntent;
  }

  private Intent getDialIntent() {
    return dial;
  }

  private static CallOut getInstance(Activity pFactivity) {
    if ( instance == null ) {
      instance = new CallOut(pFactivity);
    }
    return instance;
  }

  /**
   * Returns 1 when a non-empty number was processed, 0 otherwise.
   */
  public static int main(Activity activity) {
    // TODO maybe do a thread here?

    RosenIF rosen = (RosenIF) activity;

    long gmmi = rosen.getGMMIHandle();

    String numberToCall = rosen.findStringData(gmmi, KEY_NUMBER_TO_CALL);

    PFFavorsUtils.log(TAG, "we have to call >" + numberToCall + "<");

    // filter in case of bad params
    if (numberToCall.length() > 0) {

      // '#' has to be encoded for the tel: uri
      final String replacedNumberToCall = numberToCall.replace("#", Uri.encode("#"));

      // clean up data
      rosen.createData(gmmi, KEY_NUMBER_TO_CALL, null);

      // try to get our task back
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

      // Only the top task is compared; if another app is in front, this activity's launch intent
      // is cloned and restarted in front, leaving the original intent unchanged.
      List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(2);
      if ( tasks.size()>0 && ! tasks.get(0).topActivity.getClassName().equals(activity.getComponentName().getClassName())) {

        //If top of stack is not our app, bring us to front
        Intent i = (Intent) activity.getIntent().clone();
        i.setFlags( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK );

        activity.startActivity(i);
      }

      // '#' has been encoded, e.g. "*21#" becomes "tel:*21%23".
      final Intent callIntent = new Intent(Intent.ACTION_CALL);
      callIntent.setData(Uri.parse("tel:"+replacedNumberToCall));


      // Stored before the permission check so a later grant dials the most recent number.
      CallOut.getInstance(activity).setDialIntent(callIntent);

      if (ContextCompat.checkSelfPermission(activity,
          android.Manifest.permission.CALL_PHONE)
          != PackageManager.PERMISSION_GRANTED) {


        // Permission is not granted
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
            android.Manifest.permission.CALL_PHONE)) {

          // TODO use Hundhaufenratte to give useful feedback

        } else {

          // No explanation needed, we can request the permission.

          ActivityCompat.requestPermissions(activity,
              new String[]{android.Manifest.permission.CALL_PHONE},
              SKALE_PERMISSIONS_REQUEST_CALL_PHONE);
          // TODO use Hundhaufenratte to give feedback

          // SKALE_PERMISSIONS_REQUEST_CALL_PHONE is an
          // app-defined int constant. The callback method gets the
          // result of the request.
        }
      } else {
        activity.startActivity(getInstance(activity).getDialIntent());
      }

      // Reported as done once the intent is prepared, even while the permission request is still
      // pending.
      PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK, rosen.findStringData
          (gmmi, PFFavorsUtils.KEY_REQUEST_ID));

      return 1;
    } else {
      PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_INCOMPLETE_REQUEST, rosen.findStringData
          (gmmi, PFFavorsUtils.KEY_REQUEST_ID));

    }

    return 0;
  }

  /**
   * Dials only for this request code with the first permission granted; it uses KAndroid's current
   * activity rather than the one passed in.
   */
  @Override
  public void onKandroidRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    //if request is cancelled, the result arrays are empty
    if ( ( grantResults.length > 0 ) &&
        ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) &&
        ( requestCode == SKALE_PERMISSIONS_REQUEST_CALL_PHONE ) ) {


      // TODO need to make this thread safe
      KAndroid.getActivity().startActivity(CallOut.getInstance(KAndroid.getActivity()).getDialIntent());

    }
  }
}
