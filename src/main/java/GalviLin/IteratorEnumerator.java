/*
 * Passes hasNext and next straight to the wrapped Iterator, so an Iterator can serve wherever an
 * Enumerator is asked for.
 */
package GalviLin;

import java.util.Iterator;

/**
 * An Enumerator over an Iterator.
 */
public class IteratorEnumerator implements Enumerator {
  private Iterator iterator;

  public IteratorEnumerator(Iterator iterator) {
    this.iterator = iterator;
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public Object next() {
    return iterator.next();
  }
}
