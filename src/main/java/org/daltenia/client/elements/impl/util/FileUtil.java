/*
 * Holds a single public, mutable static string shared by all callers.
 */
package org.daltenia.client.elements.impl.util;

public class FileUtil {

  public static String s_lastDirectoryWS = "";
}
