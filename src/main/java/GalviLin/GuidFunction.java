/*
 * Formatter that returns a random hex identifier, keeping dashes only when its first argument
 * parses as true.
 */
package GalviLin;

import java.util.Date;
import java.util.Random;

public class GuidFunction
  extends FormatterBase implements AttributeFormatter
{
  /**
   * Shared by every instance and created on first use with the current time as seed; generateGuid
   * is synchronized so creation and use happen under one class lock.
   */
  private static Random random;
  
  public GuidFunction() {}
  
  @Override
  public String getInfo()
  {
    return "<rsb:info title='[rss:attr | guid([printslashes])]' desc='Returns a new GUID.  If true is specified as a parameter, the slashes will be included.'><ns prefix='Miscellaneous'    name='http://www.vendor.example/formatters/misc' /><input name='printslashes' desc='The optional boolean value specifying whether to include slashes in the new GUID.' default='False'/><output desc='The new GUID.'/></rsb:info>";
  }
  

  @Override
  public String format(String markup, String[] arguments)
    throws OperationException
  {
    boolean printSlashes = false;
    // A missing or unparsable argument leaves printSlashes false, so the dashes are removed.
    if ((arguments != null) && (arguments.length > 0)) {
      printSlashes = StringUtils.toBooleanOrDefault(arguments[0], false);
    }
    
    String guid = generateGuid();
    if (!printSlashes) {
      guid = guid.replaceAll("-", "");
    }
    
    return guid;
  }
  

  private static synchronized String generateGuid()
  {
    if (random == null) {
      Date date = new Date();
      random = new Random(date.getTime());
    }
    String retVal = "";
    // Eight 16-bit values become zero-padded four-digit hex groups (175 gives 00af); dashes after
    // groups 1 to 4 give an 8-4-4-4-12 layout of 36 characters, or 32 once stripped.
    for (int i = 0; i < 8; i++) {
      String r = Integer.toHexString(random.nextInt(65536));
      while (r.length() < 4) {
        r = "0" + r;
      }
      retVal = retVal + r;
      if ((i == 1) || (i == 2) || (i == 3) || (i == 4)) {
        retVal = retVal + "-";
      }
    }
    return retVal;
  }
}
