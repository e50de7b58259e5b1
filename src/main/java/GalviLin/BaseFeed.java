/*
 * Abstract base type with no members of its own that implements Operation.
 */
package GalviLin;

public abstract class BaseFeed implements Operation
{

}
