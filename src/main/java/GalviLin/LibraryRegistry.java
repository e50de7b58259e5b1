package GalviLin;

/**
 * The operation libraries that scripts import.
 */
public interface LibraryRegistry {
  /**
   * The object registered under the name whose kind is in the type mask, or null.
   */
  ResolvedObject lookup(String name, int typeMask) throws RenderException;

  /**
   * The library of that name, or null when there is none.
   */
  LibraryRegistry findLibrary(String name) throws RenderException;
}
