package GalviLin;

/** The front of a BlobStore: it receives the store's events through onEvent. */
public interface ByteStoreApi extends Listener {
}
