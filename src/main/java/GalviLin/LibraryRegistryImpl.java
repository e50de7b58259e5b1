package GalviLin;

import java.io.File;

/**
 * The operation libraries found under an application folder: the folder's scripts are its
 * operations ("a.b" is the script a/b.rsb), and each sub-folder is a library of its own.
 */
public class LibraryRegistryImpl implements LibraryRegistry {
  private String path;
  private RequestHandler handler;

  public LibraryRegistryImpl(String path, RequestHandler handler) {
    this.path = path;
    this.handler = handler;
  }

  /**
   * The built-in operation of that name, else the script of that name in the folder; the type
   * mask is not read.
   */
  @Override
  public ResolvedObject lookup(String name, int typeMask) throws RenderException {
    OperationRegistry registry = new OperationRegistry();
    registry.initialize(null);
    OperationDescriptor builtin = registry.findOperation(name);
    if (builtin != null) {
      try {
        return new ResolvedObject((Operation) Instantiator.instantiate(Class.forName(builtin.getClassName())), null);
      } catch (Exception e) {
        throw new RenderException("rsb:call", "Could not load the operation " + builtin.getClassName() + ": " + ExceptionUtils.messageOf(e));
      }
    }
    File script = new File(path, name.replace('.', File.separatorChar) + ".rsb");
    if (script.isFile()) {
      return new ResolvedObject(new PlainOperation(null, script.getPath()), script.getPath());
    }
    return null;
  }

  @Override
  public LibraryRegistry findLibrary(String name) throws RenderException {
    File folder = new File(path, name.replace('.', File.separatorChar));
    return folder.isDirectory() ? new LibraryRegistryImpl(folder.getPath(), handler) : null;
  }
}
