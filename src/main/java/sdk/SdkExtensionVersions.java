/*
 * Returns the installed SDK extension version for the extension ids 30, 31, 33 and 1000000, with
 * one fixed method per id, each forwarding to SdkExtensions.getExtensionVersion.
 */
package sdk;

import android.os.ext.SdkExtensions;

public abstract class SdkExtensionVersions {
  public static int getExtensionVersion30() {
    return SdkExtensions.getExtensionVersion(30);
  }
  public static int getExtensionVersion31() {
    return SdkExtensions.getExtensionVersion(31);
  }
  public static int getExtensionVersion33() {
    return SdkExtensions.getExtensionVersion(33);
  }
  public static int getExtensionVersion1000000() {
    return SdkExtensions.getExtensionVersion(1000000);
  }
}
