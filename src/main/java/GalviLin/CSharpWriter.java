package GalviLin;

/**
 * Writes a script's code as C# (delegates run through the context's Execute). Keywords other
 * than call are only named to it.
 */
public class CSharpWriter extends CodeVisitor {
}
