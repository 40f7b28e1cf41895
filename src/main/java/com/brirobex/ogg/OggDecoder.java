package com.brirobex.ogg;

import android.os.Build;

public class OggDecoder {
  public static boolean nativeLibLoaded = false;

  static {
    try {
      if (isArmCpu()) {
        System.loadLibrary("oggDecoder");
        nativeLibLoaded = true;
      } else {
        nativeLibLoaded = false;
      }
    } catch (Exception e) {
      nativeLibLoaded = false;
    }
  }

  private static boolean isArmCpu() {
    // Matches both armeabi and armeabi-v7a.
    return Build.CPU_ABI.contains("armeabi");
  }

  /**
   * Check nativeLibLoaded first; without the loaded library this call has no native binding.
   */
  public static native byte[] decode(byte[] encodedBytes);
}
