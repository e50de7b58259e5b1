package GalviLin;

/** Receives the events of a ByteStoreWrapper's store. */
public interface Listener {
  void onEvent(int code, String message);
}
