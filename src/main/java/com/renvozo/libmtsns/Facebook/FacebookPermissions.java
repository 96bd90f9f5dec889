/*
 * Sorts Facebook permission strings into write and non-write groups. A permission counts as write
 * when it starts with "publish" or "manage", or exactly matches one of three fixed names. Both
 * filters share isWritePermission and return a new mutable HashSet, which is empty for null or
 * empty input and holds each duplicate once.
 */
package com.renvozo.libmtsns.Facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FacebookPermissions {

  private static final Set<String> restrictedPermissions = buildRestrictedPermissions();

  private static Set<String> buildRestrictedPermissions() {
    // Double-brace initialisation fills an anonymous HashSet subclass, and the unmodifiable
    // wrapper stops callers from changing the exact-match list.
    return Collections.unmodifiableSet(new HashSet<String>() {{
      add("ads_management");
      add("create_event");
      add("rsvp_event");
    }});
  }

  public static Set<String> removeWritePermissions(Collection<String> permissions) {
    final Set<String> permissionsNoWritePermissions = new HashSet<String>();
    if (permissions != null && !permissions.isEmpty()) {
      for (String permission : permissions) {
        if (!isWritePermission(permission)) {
          permissionsNoWritePermissions.add(permission);
        }
      }
    }
    return permissionsNoWritePermissions;
  }

  public static boolean isWritePermission(String permission) {
    // A null entry is not a write permission, so removeWritePermissions keeps a null from the
    // input while keepWritePermissions drops it.
    return permission != null && (permission.startsWith("publish")
        || permission.startsWith("manage")
        || restrictedPermissions.contains(permission));
  }

  public static Set<String> keepWritePermissions(Collection<String> permissions) {
    final Set<String> keepPermissions = new HashSet<String>();

    if (permissions != null && !permissions.isEmpty()) {

      for (String permission : permissions) {
        if (isWritePermission(permission)) {
          keepPermissions.add(permission);
        }
      }
    }
    return keepPermissions;
  }

}
