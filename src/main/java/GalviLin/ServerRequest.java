package GalviLin;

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
    java.util.Vector values = context.getRequestData().getValues(name, false);
    return values == null || index >= values.size() ? null : (String) values.elementAt(index);
  }

  @Override
  public void setOutput(String name, String value) throws RenderException {
    row.setValue(name, value);
  }

  @Override
  public void pushRow() throws RenderException {
    context.pushItem(row);
    row = new DataNode();
  }

  @Override
  public Property newResult() {
    return new Property(new DataSet());
  }

  @Override
  public Property[] invoke(String operation, Property params) throws RenderException {
    throw new UnsupportedOperationException("not joined yet");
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
