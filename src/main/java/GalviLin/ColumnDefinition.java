package GalviLin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An input, output or attribute declared in an operation's info block.
 */
public class ColumnDefinition extends AttrInfo {
  public String description;
  public String source;
  public String style;
  public String group;
  public String other;
  public String properties;
  public String scale;
  public String reference;
  public String relationships;
  public boolean required;
  public boolean readOnly;
  public boolean normalized;
  /**
   * -1 unset, 1 on, 0 off.
   */
  public int validate = -1;
  /**
   * The allowed values, or null.
   */
  public Vector values;
  /**
   * The other:-prefixed attributes, by lower-cased name.
   */
  public Hashtable otherValues = new Hashtable();
}
