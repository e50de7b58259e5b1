package GalviLin;

/**
 * What a function sees of the place it is evaluated in.
 */
public abstract class EvaluationContext {
}
