package GalviLin;

/**
 * The operation libraries found under an application folder.
 */
public class LibraryRegistryImpl implements LibraryRegistry {
  private String path;
  private RequestHandler handler;

  public LibraryRegistryImpl(String path, RequestHandler handler) {
    this.path = path;
    this.handler = handler;
  }

  @Override
  public ResolvedObject lookup(String name, int typeMask) throws RenderException {
    throw new UnsupportedOperationException("not joined yet");
  }
}
