/*
 * Casts a loosely typed object to android.graphics.drawable.Icon and reads its type, resource id,
 * resource package or URI; an argument that is not an Icon throws ClassCastException.
 */
package compat;

import android.graphics.drawable.Icon;
import android.net.Uri;

public abstract class IconCompatHelper {
  public static int getType(Object icon) {
    return ((Icon) icon).getType();
  }

  public static int getResId(Object icon) {
    return ((Icon) icon).getResId();
  }

  public static String getResPackage(Object icon) {
    return ((Icon) icon).getResPackage();
  }

  public static Uri getUri(Object icon) {
    return ((Icon) icon).getUri();
  }
}
