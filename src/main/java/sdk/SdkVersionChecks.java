/*
 * The static initializer reads INIT_MARKER only on API 30 and above, because SdkExtensions does
 * not exist before API 30. isAtLeastTiramisu() accepts API 33 and newer, or API 32 on a preview
 * build.
 */
package sdk;

import android.os.Build;

import java.util.Locale;

public abstract class SdkVersionChecks {
  // Reading INIT_MARKER triggers the class initialization of SdkExtensionsInit
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int marker = SdkExtensionsInit.INIT_MARKER;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int marker = SdkExtensionsInit.INIT_MARKER;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int marker = SdkExtensionsInit.INIT_MARKER;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int marker = SdkExtensionsInit.INIT_MARKER;
    }
  }

  public static boolean isAtLeastTiramisu() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return true;
    }

    // Release builds report the codename "REL", so only preview codenames are compared. The
    // comparison is case-insensitive and lexical; for example, "UPSIDEDOWNCAKE" also passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
        && ("REL".equals(Build.VERSION.CODENAME)
            ? false
            : Build.VERSION.CODENAME.toUpperCase(Locale.ROOT)
                .compareTo("Tiramisu".toUpperCase(Locale.ROOT))
                >= 0);
  }
}
