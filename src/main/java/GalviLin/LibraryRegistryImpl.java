package GalviLin;

import java.io.File;
import java.util.Hashtable;

/**
 * The operation libraries found under an application folder: the folder's scripts are its
 * operations ("a.b" is the script a/b.rsb), and each sub-folder is a library of its own.
 */
public class LibraryRegistryImpl implements LibraryRegistry {
  /** The resolvers of the library folders imported so far, by their absolute paths. */
  private static final Hashtable LIBRARIES = new Hashtable();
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
        throw new RenderException("rsb:call", "Could not load the operation " + builtin.getClassName() + ": " + CodedException.messageOf(e));
      }
    }
    File script = new File(path, name.replace('.', File.separatorChar) + ".rsb");
    if (script.isFile()) {
      return new ResolvedObject(new PlainOperation(null, script.getPath()), script.getPath());
    }
    return null;
  }

  /**
   * The library of the sub-folder, made by its folder's resolver on its first import and given
   * again to the later ones; null when there is no such folder.
   */
  @Override
  public LibraryRegistry findLibrary(String name) throws RenderException {
    File folder = new File(path, name.replace('.', File.separatorChar));
    if (!folder.isDirectory()) {
      return null;
    }
    Factory factory;
    synchronized (LIBRARIES) {
      factory = (Factory) LIBRARIES.get(folder.getAbsolutePath());
      if (factory == null) {
        factory = new LazyResolver(new LibraryRegistryImpl(folder.getPath(), handler));
        LIBRARIES.put(folder.getAbsolutePath(), factory);
      }
    }
    try {
      return factory.resolve(folder.getPath(), null, path, name);
    } catch (Exception e) {
      throw new RenderException("rsb:import", "Could not load the library '" + name + "': " + CodedException.messageOf(e), e);
    }
  }
}
