package GalviLin;

/**
 * What a library lookup found under a name: an operation (a built-in one, or a script of the
 * library) ready to be loaded in a context, and the path of the script (null for a built-in one).
 */
public class ResolvedObject {
  private Operation operation;
  private String path;

  public ResolvedObject(Operation operation, String path) {
    this.operation = operation;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public Operation getOperation() {
    return operation;
  }
}
