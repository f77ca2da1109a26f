package com.obsatro.mydrive.commons;

import java.util.Objects;

public final class DefrobnicationNative {

  static {
    // Runs once, on first use. The library picked for the flavor must be packaged, or class
    // initialization fails and every later call throws.
    if (Objects.equals(BuildConfig.FLAVOR, "aivi")
        || Objects.equals(BuildConfig.FLAVOR, "renault")) {
      System.loadLibrary("defrobnicate-aivi");
    }
    else {
      System.loadLibrary("defrobnicate-whitelabel");
    }
  }

  // private constructor, to make this class uninstantiable
  private DefrobnicationNative() {
    throw new UnsupportedOperationException();
  }

  /**
   * Decodes sensitive data into strings.
   * @param propertyId enum property index.
   * @return decoded string.
   */
  public static native String DefrobnicationNative_getDefrobnicated(int propertyId);

}
