package cz.i.rep.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helpers for working with enterprise and monolithic client version.
 */
public class Utils {
  /**
   * This is set on the first isEnterprise call and reused on later calls.
   */
  static Class cachedREPClientClass;


  /**
   * Parses multipart file from server to get error notes.
   *
   * @param file file from server to parse.
   * @return Error message. Null means successfull operation.
   *
   * @throws RKAException When server file cannot be properly read.
   */
  static String multipartStatus(File file) throws RKAException {
    BufferedReader in = null;
    String result = null;

    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String s = in.readLine();
      String errString = null;
      // Only the first line decides the result. For a first line "ERROR: disk full" the result is
      // "disk full", because substring(7) also skips the character after the six-character prefix.
      // Any other non-empty first line gives null, which means success.
      if (s != null && s.startsWith("ERROR:")) {
        while ((errString = in.readLine()) != null);
      }

      if (s == null)
        result = "Empty file received from server.";
      else if (s.startsWith("ERROR:"))
        result = s.substring(7);
    }
    catch (IOException e) {
      throw new RKAException(RKAException.ERR_DOWN_PARCEL, new Object [] {"Can't parse downloaded parcel"},e);
    }
    finally {
      try { if (in != null) in.close(); } catch (IOException ignored) {}
    }
    return result;
  }

  /**
   * Finds out wether this is enterprise or monolithic client version..
   * @return <code>False</code> if this is monolithic edition. <code>True</code> otherwise.
   */
  static boolean isEnterprise() {
    // classForName turns a missing class into NoClassDefFoundError, which is thrown before the try
    // below and so is not caught by it.
    Class clazz = cachedREPClientClass == null ? (cachedREPClientClass = classForName("cz.i.rep.client.REPClient")) : cachedREPClientClass;
    try {
      // getField finds public fields only. When it throws, the client counts as enterprise.
      clazz.getField("connUrlStr");
      return false;
    }
    catch (Exception e) {} // field is missing in enterprise client


    return true;
  }


  /**
   * Find the given class.
   *
   * @param className fully qualified name of given class.
   * @return class, if was found. Otherwise <code>NoClassDefFoundError</code> is thrown.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
