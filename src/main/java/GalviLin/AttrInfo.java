package GalviLin;

/**
 * A column of a table operation: name, type, size and key facts.
 */
public class AttrInfo {
  public String name;
  public String displayName;
  public String dataType;
  public String columnSize;
  public String precision;
  public String defaultValue;
  public String alias;
  public boolean nullable = true;
  public boolean isKey;
}
