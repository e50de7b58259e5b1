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

  public void begin(RenderContext context) throws OperationException {
    throw new UnsupportedOperationException("not joined yet");
  }

  protected Vector getColumnOrder() {
    throw new UnsupportedOperationException("not joined yet");
  }

  protected String getColumnLabel(String name) {
    throw new UnsupportedOperationException("not joined yet");
  }

  protected String getColumnType(String name) {
    throw new UnsupportedOperationException("not joined yet");
  }

  protected String formatValue(String value, String type) {
    throw new UnsupportedOperationException("not joined yet");
  }
}
