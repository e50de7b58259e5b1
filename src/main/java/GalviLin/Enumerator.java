package GalviLin;

/**
 * Walks the elements of a collection once.
 */
public interface Enumerator {
  boolean hasNext();

  Object next();
}
