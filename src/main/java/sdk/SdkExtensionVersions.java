/*
 * Returns the installed SDK extension version for the extension ids 30, 31, 33 and 1000000, with
 * one fixed method per id, each forwarding to SdkExtensions.getExtensionVersion.
 */
package sdk;

import android.os.Build;
import android.os.ext.SdkExtensions;

public abstract class SdkExtensionVersions {
  public static int getExtensionVersion30() {
    return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
  }
  public static int getExtensionVersion31() {
    return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
  }
  public static int getExtensionVersion33() {
    return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
  }
  public static int getExtensionVersion1000000() {
    return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
  }
}
