package GalviLin;

/**
 * An event a connection is told of.
 */
public class CallbackEvent {
}
