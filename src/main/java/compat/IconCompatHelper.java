/*
 * Casts a loosely typed object to android.graphics.drawable.Icon and reads its type, resource id,
 * resource package or URI; an argument that is not an Icon throws ClassCastException.
 */
package compat;

import android.graphics.drawable.Icon;
import android.net.Uri;

public abstract class IconCompatHelper {
  public static int getType2(Object icon) {
    return ((Icon) icon).getType();
  }

  public static int getResId2(Object icon) {
    return ((Icon) icon).getResId();
  }

  public static String getResPackage2(Object icon) {
    return ((Icon) icon).getResPackage();
  }

  public static Uri getUri2(Object icon) {
    return ((Icon) icon).getUri();
  }
}
