package org.eclipse.alf.security.sso.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * File and resource helpers for configuration files and keystores.
 */
public class FileIOHelper
{
  private static final Logger log = Logger.getLogger(FileIOHelper.class);

  /**
   * Opens a resource. The path is tried as a file (absolute, then against the base path, then
   * against the working directory), then as a class path resource, then as a URL.
   * 
   * @param basePath directory a relative path is resolved against; may be null
   * @param path file name, class path resource or URL
   * @return the opened stream, or null when the resource cannot be opened
   */
  public static InputStream loadResource(String basePath, String path)
  {
    if (StringHelper.isBlank(path)) { return null; }
    try
    {
      File f = new File(resolveFilepath(basePath, path));
      if (!f.isFile()) { f = new File(path); }
      if (f.isFile()) { return new FileInputStream(f); }

      String resource = normalizePath(path);
      while (resource.startsWith("/")) { resource = resource.substring(1); }
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      InputStream is = cl != null ? cl.getResourceAsStream(resource) : null;
      if (is == null) { is = FileIOHelper.class.getClassLoader().getResourceAsStream(resource); }
      if (is == null && isURL(path)) { is = new URL(path).openStream(); }
      if (is == null && log.isDebugEnabled()) { log.debug("Resource not found: \"" + path + "\" (base path \"" + basePath + "\")"); }
      return is;
    }
    catch (IOException e)
    {
      log.error("Failed to open resource \"" + path + "\" (base path \"" + basePath + "\")", e);
      return null;
    }
  }

  /**
   * Turns back slashes into slashes and collapses runs of slashes. A trailing slash is kept.
   * 
   * @return the normalized path; null for null
   */
  public static String normalizePath(String path)
  {
    if (path == null) { return null; }
    StringBuilder sb = new StringBuilder(path.length());
    for (int i = 0; i < path.length(); i++)
    {
      char c = path.charAt(i);
      if (c == '\\') { c = '/'; }
      if (c != '/' || sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') { sb.append(c); }
    }
    return sb.toString();
  }

  /**
   * Resolves a relative file path against a base path.
   * 
   * @return the path itself when it is absolute, a URL, or blank, or when the base path is
   *         blank; otherwise the normalized path below the base path
   */
  public static String resolveFilepath(String basePath, String path)
  {
    if (StringHelper.isBlank(path) || StringHelper.isBlank(basePath) || isURL(path)) { return path; }
    if (new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")) { return path; }
    return normalizePath(basePath + "/" + path);
  }

  /**
   * @return true if the path starts with a URL scheme of two or more characters (so a Windows
   *         drive letter is not taken for one)
   */
  private static boolean isURL(String path)
  {
    int idx = path.indexOf(':');
    if (idx < 2) { return false; }
    for (int i = 0; i < idx; i++)
    {
      char c = path.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) { return false; }
    }
    return true;
  }
}
