package GalviLin;

/**
 * Legal sizes in bits: from min to max in steps of skip (skip 0: min only).
 */
public class SizeRange {
  private final int min;
  private final int max;
  private final int skip;

  public SizeRange(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  boolean contains(int bits) {
    return bits >= min && bits <= max && (skip == 0 ? bits == min : (bits - min) % skip == 0);
  }
}
