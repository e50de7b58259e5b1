package GalviLin;

/** Callback handed to ArchiveStream.readAt; the stream's implementation tells it about the read. */
public interface ReadHandler {
}
