package GalviLin;

/**
 * The names scripts call the built-in operations by, e.g. "rsbGetInfo" (see OperationRegistry).
 */
public class OperationNames {

  /**
   * The class name of the built-in operation called by that name (any case), or null.
   */
  public static String lookupAlias(String name) {
    OperationRegistry registry = new OperationRegistry();
    registry.initialize(null);
    OperationDescriptor op = registry.findOperation(name);
    return op == null ? null : op.getClassName();
  }
}
