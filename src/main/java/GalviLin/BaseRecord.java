/*
 * Public abstract subclass of Record that adds no members of its own.
 */
package GalviLin;

public abstract class BaseRecord extends Record
{

}
