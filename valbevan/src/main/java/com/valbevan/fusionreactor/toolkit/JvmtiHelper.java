package com.valbevan.fusionreactor.toolkit;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Helper class for JVMTI.
 */
public class JvmtiHelper {

  /**
   * Each pattern matches an -agentpath argument ending in the library file; the x64/x32 group
   * accepts both widths although only the x64 names below are ever built.
   */
  public static final String UPD_WIN_REGEX = "\\s*?-agentpath:.*frjvmti_x(64|32)\\.dll";
  public static final String UPD_MAC_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.dylib";
  public static final String UPD_MAC_ARM64_REGEX = "\\s*?-agentpath:.*libfrjvmti_arm64\\.dylib";
  public static final String UPD_LINUX_REGEX = "\\s*?-agentpath:.*libfrjvmti_x(64|32)\\.so";
  public static final String UPD_AARCH64_REGEX = "\\s*?-agentpath:.*libfrjvmti_aarch64\\.so";
  public static final String UPD_WIN = "frjvmti_x64.dll";
  public static final String UPD_MAC = "libfrjvmti_x64.dylib";
  public static final String UPD_MAC_ARM64 = "libfrjvmti_arm64.dylib";
  public static final String UPD_LINUX = "libfrjvmti_x64.so";
  public static final String UPD_AARCH64 = "libfrjvmti_aarch64.so";

  /**
   * Determine if the JVM supports the installation of the JVMTI library
   *
   * @return true is supported
   */
  public static boolean isJvmtiLibrarySupported() {
    boolean disableUpd = Boolean.getBoolean("fr.upd.disabled");
    if (disableUpd) {
      return false;
    }
    final String arch = System.getProperty("sun.arch.data.model");
    if (arch != null) {
      try {
        // A property that is not a number falls through to the VM name check below.
        final int version = Integer.parseInt(arch);
        return version == 64;
      } catch (final NumberFormatException e) {
        //Just check 'jvm' name value
      }
    }
    // Throws if java.vm.name is unset, since the property is read without a default.
    return System.getProperty("java.vm.name").toLowerCase().contains("64");
  }

  /**
   * Get the name of the JVMTI library for the current OS/Architecture
   *
   * @return the name of the library
   */
  public static String getJvmtiLibraryNameForOS() {
    // Mac arm64 is tested before plain Mac, and AArch64 before Linux, because the broader checks
    // also match those platforms and would return the wrong library. An unknown platform yields an
    // empty string.
    if (OSUtils.isMacArm64()) {
      return UPD_MAC_ARM64;
    }
    if (OSUtils.isMac()) {
      return UPD_MAC;
    }
    if (OSUtils.isAArch64()) {
      return UPD_AARCH64;
    }
    if (OSUtils.isLinux()) {
      return UPD_LINUX;
    }
    if (OSUtils.isWindows()) {
      return UPD_WIN;
    }
    return "";
  }

  /**
   * Get the regex used to match the jvm argument for JVMTI for the current OS/Architecture.
   *
   * @return the regex
   */
  public static String getJvmtiAgentRegexForOS() {
    // Same order as the library name lookup, so pattern and file name stay paired for each
    // platform.
    if (OSUtils.isMacArm64()) {
      return UPD_MAC_ARM64_REGEX;
    }
    if (OSUtils.isMac()) {
      return UPD_MAC_REGEX;
    }
    if (OSUtils.isAArch64()) {
      return UPD_AARCH64_REGEX;
    }
    if (OSUtils.isLinux()) {
      return UPD_LINUX_REGEX;
    }
    if (OSUtils.isWindows()) {
      return UPD_WIN_REGEX;
    }
    return "";
  }

  /**
   * Get the jvm argument to start the agent
   *
   * @param instanceRoot the apps installed root directory
   * @return the jvm argument
   */
  public static String getJvmtiAgentPath(String instanceRoot) {
    if (instanceRoot == null) {
      throw new IllegalArgumentException("instanceRoot is null");
    }
    if (!isJvmtiLibrarySupported()) {
      return "";
    }
    // For instanceRoot "/opt/fr" on Linux x64 this yields "-agentpath:/opt/fr/libfrjvmti_x64.so".
    final String base = "-agentpath:" + instanceRoot;
    if (OSUtils.isMacArm64()) {
      return base + File.separator + UPD_MAC_ARM64;
    }
    if (OSUtils.isMac()) {
      return base + File.separator + UPD_MAC;
    }
    if (OSUtils.isAArch64()) {
      return base + File.separator + UPD_AARCH64;
    }
    if (OSUtils.isLinux()) {
      return base + File.separator + UPD_LINUX;
    }
    if (OSUtils.isWindows()) {
      return base + File.separator + UPD_WIN;
    }
    return "";
  }

  /**
   * Extract the cf function name from the jvmti function classname
   *
   * @param classname the classname
   * @return the function name
   */
  public static String getCFFunctionFromClassname(String classname) {
    if (classname == null) {
      throw new IllegalArgumentException("classname is null");
    }
    final int idx = classname.lastIndexOf("$func");
    if (idx != -1) {
      // Skips the five characters of "$func"; "Foo$funcMyFn" gives "myfn". Uses the last
      // occurrence, and returns null when none is present.
      return classname.substring(idx + 5).toLowerCase();
    } else {
      return null;
    }
  }

  /**
   * Get the JVMTI file and its path
   *
   * @return the file
   */
  public static File getInstalledJvmtiAgentPath() {
    if (isJvmtiLibrarySupported()) {
      final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
      for (final String arg : runtimeMXBean.getInputArguments()) {
        final String trimmed = arg.trim();
        // An unknown platform has no library name, which would match at index 0 of every argument.
        final String libName = getJvmtiLibraryNameForOS();
        final int found = trimmed.indexOf(libName);
        if (trimmed.startsWith("-agentpath:") && found != -1 && !libName.isEmpty()) {
          // Keeps the text after "-agentpath:" up to the end of the library name, dropping any
          // "=options" suffix the agent argument carries.
          final String path = trimmed.substring("-agentpath:".length(), found + libName.length());
          return new File(path);
        }
      }
    }
    return null;
  }
}
