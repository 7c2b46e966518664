package cz.i.rep.api;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Default RepKlient exception. Each instance carries a code identifying its message text.
 */
public class RKAException extends Exception {
  /**
   * These codes are package-private, so only classes in cz.i.rep.api can use them. Each code must
   * have a text in the map below.
   */
  final static int ERR_AUTH_FAILED          =   1;
  final static int ERR_SSL_INIT             =   2;
  final static int ERR_GET_PARCEL_LIST      =   3;
  final static int ERR_RKA_INIT_FAILED      =   4;
  final static int ERR_DOWN_PARCEL          =   5;
  final static int ERR_SEND_PARCEL          =   6;
  final static int ERR_SEND_DELIVERY        =   7;
  final static int ERR_DEFAULT_INBOX        =   8;
  final static int ERR_DEFAULT_OUTBOX       =   9;
  final static int ERR_READ_ATTCH           =  10;
  final static int ERR_ATTCH_INDEX          =  11;
  final static int ERR_ATTCH_CLOSE          =  12;
  final static int ERR_READ_ONLY            =  13;
  final static int ERR_FILE_DUPLICITY       =  14;
  final static int ERR_FILE_NOT_EXIST       =  15;
  final static int ERR_INVALID_ADDRESS      =  16;
  final static int ERR_WRITE_ATTCH          =  17;
  final static int ERR_BOX_NOTFOUND         =  18;
  final static int ERR_BOX_ERROR            =  19;
  final static int ERR_USER_ALREADY_CREATED =  20;
  final static int ERR_USER_CREATED         =  21;
  final static int ERR_LOCAL_STORE          =  22;
  final static int ERR_IMP_KEY              =  23;

  /**
   * formatException uses this prefix to keep only the stack frames whose class name starts with
   * it.
   */
  final static String packageName = "cz.i.";
  protected static Map texts = new HashMap();
  static {
    // The texts are MessageFormat patterns. A doubled apostrophe prints as a single one, and {0}
    // and {1} are filled from params. For this code, params[1] supplies the user name and
    // params[0] the part in parentheses.
    texts.put(new Integer(ERR_AUTH_FAILED)         , "Authentification for user \"{1}\" failed ({0}).");
    texts.put(new Integer(ERR_SSL_INIT)            , "Can''t setup SSL library.");
    texts.put(new Integer(ERR_GET_PARCEL_LIST)     , "Error in receiving parcel list ({0}).");
    texts.put(new Integer(ERR_RKA_INIT_FAILED)     , "Initialization of core REPKlient failed ({0}).");
    texts.put(new Integer(ERR_DOWN_PARCEL)         , "Error in downloading parcel ({0}).");
    texts.put(new Integer(ERR_SEND_PARCEL)         , "Error in sending parcel ({0}).");
    texts.put(new Integer(ERR_SEND_DELIVERY)       , "Can''t send delivery notification ({0}).");
    texts.put(new Integer(ERR_DEFAULT_INBOX)       , "Can''t get default inbox.");
    texts.put(new Integer(ERR_DEFAULT_OUTBOX)      , "Can''t get default outbox.");
    texts.put(new Integer(ERR_READ_ATTCH)          , "Can''t read attachment ({0}).");
    texts.put(new Integer(ERR_ATTCH_INDEX)         , "Invalid attachment index.");
    texts.put(new Integer(ERR_ATTCH_CLOSE)         , "Can''t close attachment file.");
    texts.put(new Integer(ERR_READ_ONLY)           , "This attachment is only for reading.");
    texts.put(new Integer(ERR_FILE_DUPLICITY)      , "Filename duplicity: \"{0}\"");
    texts.put(new Integer(ERR_FILE_NOT_EXIST)      , "File not found: \"{0}\"");
    texts.put(new Integer(ERR_INVALID_ADDRESS)     , "Invalid or nonexisting REP address: \"{0}\"");
    texts.put(new Integer(ERR_WRITE_ATTCH)         , "Can''t write attachment ({0}).");
    texts.put(new Integer(ERR_BOX_NOTFOUND)        , "Can''t find REP address ({0}).");
    texts.put(new Integer(ERR_BOX_ERROR)           , "Error in download REP address ({0}).");
    texts.put(new Integer(ERR_USER_ALREADY_CREATED), "First privileged user has been already created.");
    texts.put(new Integer(ERR_USER_CREATED)        , "Cannot create user.");
    texts.put(new Integer(ERR_LOCAL_STORE)         , "Cannot read/write to persistent store.");
    texts.put(new Integer(ERR_IMP_KEY)             , "Cannot import a PKCS#12.");
  }

  // external code of this exception (index into texts Map)
  protected int code;
 
  /**
   * Creates RKA exception with message obtained from code.
   * @param code code to using as the message and this object identification too..
   */
  public RKAException(int code) {
    // For a code missing from the map, the message is null.
    super((String)texts.get(new Integer(code)));
    this.code = code;
  }

  /**
   * Creates RKA exception with message obtained from code. Message is
   * appended by exception in cause parameter..
   *
   * @param code code code to using as the message and this object identification too.
   * @param cause exception to wrapped into this one.
   */
  public RKAException(int code, Throwable cause) {
    // cause must not be null, because its message is read here. The message becomes the text, then
    // ": ", then the cause's message, e.g. "Invalid attachment index.: " followed by the cause
    // message.
    super(texts.get(new Integer(code)) + ": " + cause.getMessage(), cause);
    this.code = code;
  }

  /**
   * Creates RKA exception with message obtained from code and parameters.
   *
   * @param code code code to using as the message and this object identification too..
   * @param params parameters to using for creating message.
   */
  public RKAException(int code, Object [] params) {
    // The text is used as a pattern, so an unknown code makes MessageFormat.format fail. Extra
    // params are ignored, and a placeholder with no matching param stays as "{n}" in the output.
    super(MessageFormat.format((String)texts.get(new Integer(code)), params));
    this.code = code;
  }

  /**
   * Creates RKA exception with message obtained from code and parameters. Message is
   * appended by exception in cause parameter.
   *
   * @param code code code to using as the message and this object identification too..
   * @param params parameters to using for creating message.
   * @param cause exception to wrapped into this one.
   */
  public RKAException(int code, Object [] params, Throwable cause) {
    super(MessageFormat.format((String)texts.get(new Integer(code)), params), cause);
    this.code = code;
  }

  /**
   * Recursivly finds all exception to concat together, prints even stack trace.
   *
   * @param e exception to  print.
   * @param breakFlag this string is used to separate lines of the output.
   * @return String containing error message.
   */
  public static String formatException(Throwable e, String breakFlag) {
    StringBuffer result = new StringBuffer();
    Throwable exception = e;

    // The outer loop follows getCause(). Each level writes toString(), then "(", breakFlag, the
    // frames and ")|".
    do {
      result.append(exception.toString());
      result.append("(");
      result.append(breakFlag);

      Throwable nextException = exception;

      // For an SQLException, the inner loop walks the getNextException() chain and adds the code
      // and state of each link. For any other type it runs once.
      do {
        if (nextException instanceof SQLException) {
          result.append("  [Code: " + ((SQLException)nextException).getErrorCode() +
                        ", State: " + ((SQLException)nextException).getSQLState() + " - " + nextException.getMessage() + "]|");
        }
        StackTraceElement [] stack = nextException.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
          // Frames from outside packageName are dropped, so an exception thrown entirely inside
          // library code shows only its toString.
          if (stack[i].getClassName().startsWith(packageName)) {
            result.append("  ");
            result.append(stack[i].toString());
            result.append(breakFlag);
          }
        }
      } while (nextException instanceof SQLException && (nextException = ((SQLException)nextException).getNextException()) != null);

      // The "|" separators are written whatever breakFlag is.
      result.append(")|");
    }
    while ((exception = exception.getCause()) != null);

    return result.toString();
  }

}
