package GalviLin;

/**
 * Receives the parts of an info block as InfoParser reads them.
 */
public interface InfoListener {
  void onStart(String version);

  void onStop(String version);

  /**
   * One element such as info, input, output, attr or ns; its attributes are on the parser's
   * currentNode.
   */
  void onElement(String prefix, String name, String value, boolean url);

  void onNote(String value);

  void onStatus(int begin, int end);

  void onStrings(String name, String[] value);

  void onDetail(String value);

  void onWarning(String value);

  void onFinish(String value);

  void onValue(String name, String value);

  void onOtherElement(String name, String value, String ns, boolean url);

  void onOtherPair(String key, String value);
}
