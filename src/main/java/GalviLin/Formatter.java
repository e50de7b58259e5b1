package GalviLin;

/**
 * A custom feed formatter, found by name (see RenderContext.getFeedFormatter).
 */
public interface Formatter {
}
