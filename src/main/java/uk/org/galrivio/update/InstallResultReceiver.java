/*
 * Handles the status broadcast the package installer sends after a session install. Success moves
 * the pending upgrade MD5 into "installedUpgradeMd5", clears the pending value and restarts the
 * app. Any other status is logged, stored in PlayerSettings.customField and raised as an "upgrade"
 * fault with code 7000.
 */
package uk.org.galrivio.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.preference.PreferenceManager;

import restart.AppRestarter;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Broadcast receiver for silent (package installer session) install results.
*/
public class InstallResultReceiver
	extends	BroadcastReceiver
{
  @Override
  public final void onReceive(Context context, Intent intent )
  {
    // A missing status extra counts as STATUS_FAILURE and lands in the final else branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        /* Log immediately so install errors are not lost */
    Log2.setTag("InstallResultReceiver").debug("onReceive: status %s, message %s",
        status, message);

    if (status == PackageInstaller.STATUS_SUCCESS)
    {
          /* Only record the upgrade as installed once the installer has
           * reported success. */
      String  pendingMd5 = PreferenceManager.getDefaultSharedPreferences( context ).getString("pendingUpgradeMd5", "");
      // An empty pending MD5 records nothing, but the app is still restarted.
      if (!pendingMd5.isEmpty())
      {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString("installedUpgradeMd5", pendingMd5).apply();
        PlayerSettings.setPendingUpgradeMd5( context, "");
      }
      AppRestarter.restart( context, true );
    }
    else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
    {
      // This status means the installer wants confirmation from the user, which is reported as a
      // failure of the silent install.
      String  errMessage = "Silent install requires user action - the app is not a device owner.";
      Log2.setTag("InstallResultReceiver").error(errMessage);
      PlayerSettings.customField = errMessage;
      FaultManager.addFault("upgrade", 7000, errMessage);
    }
    else
    {
      // A null installer message shows as "null" in the concatenated text.
      String  errMessage = "Silent install failed (status " + status + "): " + message;
      Log2.setTag("InstallResultReceiver").error(errMessage);
      PlayerSettings.customField = errMessage;
      FaultManager.addFault("upgrade", 7000, errMessage);
    }
  }
};
