package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import androidx.fragment.app.x_2;

import app.device.DeviceUtils;

import com.signage.suatv.r413.local.R;

import java.io.File;
import java.util.HashSet;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Service to install APKs.
*/
public class  InstallService
	extends	IntentService
{
  private static final int SIG_MATCH = 1;
  private static final int SIG_MISMATCH = 2;
  private static final int SIG_NOT_VERIFIED = 3;


  public InstallService()
  {
    super("UpdateService");
  }


  /**
   * Verifies that a downloaded APK file is the package we expect before
   * requesting its install. The package installer remains the authority -
   * this is an additional, app-controlled check with clearer failure reasons.
   *
   * @param apk         Apk candiate file
   * @param offeredCode Code of APK in offer
   * @param result      Verifier result string
    @throws Exception  Verification Exception raised
  */
  public final void verifyApk(File apk, int offeredCode, StringBuilder result )
	  throws Exception
  {
    PackageManager pm = getPackageManager();
    String  apkPath = apk.getAbsolutePath();
    int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, flags);
    if (archiveInfo == null)
    {
          /* The archive cannot be parsed; proceed and leave validation to
           * the installer. */
      String  message = "APK could not be parsed for verification (" + apk.getName() + ") - proceeding; the installer will still validate it.";
      Log2.setTag("XFA:UpdateService").warn(message);
      result.append(message).append("\n");
      return;
    }

    String  ourPackage = getPackageName();
    if (!ourPackage.equals(archiveInfo.packageName))
      throw new Exception("APK package name '" + archiveInfo.packageName + "' does not match '" + ourPackage + "'");

    if (archiveInfo.versionCode != offeredCode)
      throw new Exception("APK version code " + archiveInfo.versionCode + " does not match offered code " + offeredCode);

        /* Signature comparison between the APK and the running application */
    int sigResult = SIG_NOT_VERIFIED;
    Signature[] archiveSigs = null;
    Signature[] installedSigs = null;
    try
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      {
        PackageInfo installedInfo = pm.getPackageInfo(ourPackage, PackageManager.GET_SIGNING_CERTIFICATES);
        archiveSigs = ((archiveInfo.signingInfo == null) ? null : archiveInfo.signingInfo.getApkContentsSigners());
        installedSigs = ((installedInfo.signingInfo == null) ? null : installedInfo.signingInfo.getApkContentsSigners());
      }
      else
      {
        PackageInfo installedInfo = pm.getPackageInfo(ourPackage, PackageManager.GET_SIGNATURES);
        archiveSigs = archiveInfo.signatures;
        installedSigs = installedInfo.signatures;
      }
    }
    catch ( Exception ex )
    {
      Log2.setTag("XFA:UpdateService").warn("signatureCheck: unable to read signatures: %s", ex.getMessage() );
    }

    if (archiveSigs != null && installedSigs != null && archiveSigs.length != 0 && installedSigs.length != 0)
    {
      HashSet<String> installedCerts = new HashSet<>();
      for (Signature s : installedSigs)
      {
        installedCerts.add(s.toCharsString());
      }
      sigResult = SIG_MATCH;
      for (Signature s : archiveSigs)
      {
        if (!installedCerts.contains(s.toCharsString()))
        {
          sigResult = SIG_MISMATCH;
          break;
        }
      }
    }

        /* Switch on the ordinal of the signature result */
    switch (x_2.c(sigResult))
    {
      case 0:
        result.append("APK verified.").append("\n");
        break;

      case 1:
        throw new Exception("APK signing certificate does not match the running application");

      case 2:
      {
        String  message = "APK signing certificate could not be verified on this device - proceeding; the installer will still enforce a signature match.";
        Log2.setTag("XFA:UpdateService").warn(message);
        result.append(message).append("\n");
        break;
      }
    }
  }


  /**
   * Called when the Service is started using the incoming Intent.
   *
   * @param intent  Apk location from current intent
  */
  @Override
  public final void onHandleIntent( Intent intent )
  {
    Log2.setTag("XFA:UpdateService").debug("onHandleIntent: Install service started.");

    StringBuilder result = new StringBuilder();
    result.append(getApplicationContext().getString(R.string.install_service_started)).append("\n");

    int apkVersion = 0;
    try
    {
      if (intent == null)
        throw new Exception("Update intent is empty");

            /* Get file name from Intent */
      String  apkFile = intent.getStringExtra("apkLocation");
      apkVersion = intent.getIntExtra("apkVersionCode", 0);
      Log2.setTag("XFA:UpdateService").debug("onHandleIntent: APK Location is %s, code is %s", apkFile, apkVersion );

            /* Check the download took place correctly */
      if ( apkFile == null || apkFile.isEmpty() )
        throw new Exception("The Player has not provided an APK file to install.");

            /* Does the file exist? */
      File  apkLocation = new File(apkFile);
      if (!apkLocation.exists())
        throw new Exception("Provided APK does not exist");

            /* Verify the APK against this application before requesting its install. */
      verifyApk(apkLocation, apkVersion, result);

            /* The package handed to the installer is the one recorded once it reports success. */
      PlayerSettings.setPendingUpgradeMd5(getApplicationContext(), intent.getStringExtra("apkMd5"));

            /* Install the APK; the flag is set when the offered code is not
             * newer than the running version. */
	  DeviceUtils.getDeviceControl( getApplicationContext()).installPackage( apkLocation, (apkVersion <= XmdsClient.getVersionCode( getApplicationContext() )) );

      result.append("Install requested for ").append(apkLocation.getName());
      Log2.setTag("XFA:UpdateService").debug( "Upgrade install requested for %s (code %s)", apkLocation.getName(), apkVersion );
    }
    catch ( Exception ex )
    {
      Log2.setTag("XFA:UpdateService").error( "Upgrade to code %s failed: %s", apkVersion, ex.getMessage() );
      result.append("Failed: ").append(ex.getMessage());
      FaultManager.addFault("upgrade", 7000, "Upgrade to code " + apkVersion + " failed: " + ex.getMessage());
    }

        /* Keep the upgrade message in CustomField */
    PlayerSettings.customField = result.toString();
    Log2.setTag("XFA:UpdateService").debug("onHandleIntent: Full message: %s", result.toString());
  }
};
