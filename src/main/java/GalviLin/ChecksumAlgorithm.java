package GalviLin;

/**
 * A running checksum over byte ranges.
 */
interface ChecksumAlgorithm {
  void update(byte[] src, int offset, int len);

  long getValue();

  byte[] toBytes();
}
