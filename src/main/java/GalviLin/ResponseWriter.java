package GalviLin;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the renderers that write items as rows of columns (see CsvTsvWriter): the column order,
 * labels and types of the operation, and the filter of the columns to write.
 */
public abstract class ResponseWriter implements RenderListener {
  /**
   * Take the columns in the operation's declared order instead of the first item's order.
   */
  protected boolean useColumnOrder = false;
  /**
   * Write column names as they are instead of their labels.
   */
  protected boolean rawColumnNames = false;
  /**
   * The names of the columns to write; empty writes all of them.
   */
  protected Map columnFilter = new Hashtable();
  /**
   * The info of the operation whose items are written, or null.
   */
  protected OperationInfo operation;

  /**
   * Finds the operation: the script running, else the one the channel's _opname names. An
   * operation that declares attrs gives the columns in their declared order.
   */
  public void begin(RenderContext context) throws OperationException {
    if (context.flags.elements.size() > 0) {
      operation = ((ScriptElement)context.flags.elements.peek()).getInfo();
    } else {
      String opName = context.getChannelItem().getValue("_opname", false);
      if (opName != null) {
        operation = (OperationInfo)context.flags.operations.get(opName);
      }
    }
    useColumnOrder = operation != null && operation.attrs.size() > 0;
  }

  /**
   * The names of the attrs the operation declares, in order.
   */
  protected Vector getColumnOrder() {
    Vector names = new Vector();
    for (int i = 0; operation != null && i < operation.attrs.size(); i++) {
      names.add(((ColumnDefinition)operation.attrs.elementAt(i)).name);
    }
    return names;
  }

  /**
   * The alias the operation declares for the column, or null.
   */
  protected String getColumnLabel(String name) {
    ColumnDefinition column = findColumn(name);
    return column == null || RsbUtils.isEmpty(column.alias) ? null : column.alias;
  }

  /**
   * The declared type of the column ("prefix:name" or "name"), or null.
   */
  protected String getColumnType(String name) {
    ColumnDefinition column = findColumn(name);
    return column == null ? null : column.dataType;
  }

  /**
   * The text of a value of the declared type: values are written as the item holds them.
   */
  protected String formatValue(String value, String type) {
    return value;
  }

  /**
   * The attr, else the output, whose name is the column's, its prefix ignored when the declared
   * name has none.
   */
  private ColumnDefinition findColumn(String name) {
    if (operation == null || name == null) return null;
    String local = name.indexOf(':') == -1 ? name : name.substring(name.indexOf(':') + 1);
    Vector[] lists = { operation.attrs, operation.getOutputs() };
    for (int l = 0; l < lists.length; l++) {
      for (int i = 0; lists[l] != null && i < lists[l].size(); i++) {
        ColumnDefinition column = (ColumnDefinition)lists[l].elementAt(i);
        if (column.name != null && (column.name.equalsIgnoreCase(name) || column.name.equalsIgnoreCase(local))) {
          return column;
        }
      }
    }
    return null;
  }
}
