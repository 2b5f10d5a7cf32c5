/*
 * Its static initializer queries all four extension versions once, on first class initialization,
 * and discards the results.
 */
package sdk;

public abstract class SdkExtensionsInit {
  public static final int INIT_MARKER;

  static {
    INIT_MARKER = 0;
    SdkExtensionVersions.getExtensionVersion30();
    SdkExtensionVersions.getExtensionVersion31();
    SdkExtensionVersions.getExtensionVersion33();
    SdkExtensionVersions.getExtensionVersion1000000();
  }
}
