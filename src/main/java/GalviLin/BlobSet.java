package GalviLin;

/** A set of up to four byte parts with a comment and a label, held by a BlobStore. */
class BlobSet {
  private byte[] first, second, third, fourth;
  private String comment = "", label = "";

  BlobSet() {
  }

  BlobSet(byte[] first, byte[] second, byte[] third) {
    this(first, second, third, null);
  }

  BlobSet(byte[] first, byte[] second, byte[] third, byte[] fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  byte[] getFirst() {
    return first;
  }

  void setFirst(byte[] first) {
    this.first = first;
  }

  byte[] getSecond() {
    return second;
  }

  void setSecond(byte[] second) {
    this.second = second;
  }

  byte[] getThird() {
    return third;
  }

  void setThird(byte[] third) {
    this.third = third;
  }

  byte[] getFourth() {
    return fourth;
  }

  void setFourth(byte[] fourth) {
    this.fourth = fourth;
  }

  String getComment() {
    return comment;
  }

  void setComment(String comment) {
    this.comment = comment;
  }

  String getLabel() {
    return label;
  }

  void setLabel(String label) {
    this.label = label;
  }
}
