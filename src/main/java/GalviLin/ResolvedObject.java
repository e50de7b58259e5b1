package GalviLin;

/**
 * What a library lookup found under a name: an operation (a built-in one, or a script of the
 * library) ready to be loaded in a context.
 */
public class ResolvedObject {
  private Operation operation;

  public ResolvedObject(Operation operation) {
    this.operation = operation;
  }

  public Operation getOperation() {
    return operation;
  }
}
