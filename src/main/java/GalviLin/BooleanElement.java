package GalviLin;

/**
 * BOOLEAN, FALSE until its content is set to {-1}. In an Extension it is the critical flag.
 */
class BooleanElement extends BinaryCodecBase {
  public BooleanElement() {
    tag = 1;
    content = new byte[] {0};
  }
}
