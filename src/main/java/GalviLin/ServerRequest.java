package GalviLin;

import java.util.Vector;
import java.util.Hashtable;

/**
 * A request of the server, bound to the RenderContext it runs in.
 */
public class ServerRequest implements Request, RowVisitor {
  private RenderContext context;
  private DataNode row = new DataNode();
  private Hashtable services = new Hashtable();

  public ServerRequest(RenderContext context) {
    this.context = context;
  }

  public RenderContext getRenderContext() {
    return context;
  }

  @Override
  public String getParam(String name) {
    return context.getRequestData().getValue(name, false);
  }

  /**
   * How many values the request's input parameter has.
   */
  public int countParameter(String name) {
    return context.getRequestData().getCount(name);
  }

  /**
   * The value at the 0-based index of the input parameter's values, or null.
   */
  public String getParameterAt(String name, int index) {
    Vector values = context.getRequestData().getValues(name, false);
    return values == null || index >= values.size() ? null : (String) values.elementAt(index);
  }

  @Override
  public void setOutput(String name, String value) throws RenderException {
    row.setValue(name, value);
  }

  @Override
  public void pushRow() throws RenderException {
    DataNode item = context.getCurrentItem();
    item.clear();
    item.copyFrom(row, false);
    context.pushItem(item);
    row = new DataNode();
  }

  @Override
  public Property newResult() {
    return new Property(new DataSet());
  }

  /**
   * Runs the operation the name resolves to (RsbUtils.resolveResource from the scripts folder;
   * a query in the name adds inputs) with the parameters as its inputs, and returns the rows it
   * emitted.
   */
  @Override
  public Property[] invoke(String operation, Property params) throws RenderException {
    final Vector rows = new Vector();
    DataNode input = new DataNode("_input");
    for (int i = 0; params != null && i < params.listNames().size(); i++) {
      String name = (String) params.listNames().elementAt(i);
      input.setValue(name, params.get(name));
    }
    Operation op = RsbUtils.resolveResource(context, context.flags.basePath, operation);
    context.pushInput(input);
    context.pushSink(new RowSink() {
      public void addItem(RenderContext ctx, DataNode item) {
        rows.addElement(new Property(DataNode.copy(item, false)));
      }
    });
    try {
      op.load(context, false);
    } finally {
      context.popSink();
      context.popInput();
    }
    Property[] result = new Property[rows.size()];
    rows.copyInto(result);
    return result;
  }

  @Override
  public Object getService(String name) {
    Object service = services.get(name);
    return service != null ? service : context.getService(name);
  }

  @Override
  public void register(String name, Object service) {
    services.put(name, service);
  }
}
