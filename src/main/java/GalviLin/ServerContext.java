package GalviLin;

/**
 * The server-wide state of one ConnectorRuntime.
 */
public class ServerContext {
  private ConnectorRuntime runtime;

  public ServerContext(ConnectorRuntime runtime) {
    this.runtime = runtime;
  }

  /**
   * Drops the link to the runtime; called once when the runtime is released.
   */
  public void release() {
    runtime = null;
  }
}
