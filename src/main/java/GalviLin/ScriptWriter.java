package GalviLin;

/**
 * Writes a script's code as Java run through the context's execute with callbacks. Keywords
 * other than call are only named to it.
 */
public class ScriptWriter extends CodeVisitor {
}
