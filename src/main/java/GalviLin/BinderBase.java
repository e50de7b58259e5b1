package GalviLin;

/**
 * Receives the values of a statement (see ParameterBinder and OutputSink).
 */
public interface BinderBase {
}
