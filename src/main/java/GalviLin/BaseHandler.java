/*
 * Package-private abstract base with no members that implements Handler.
 */
package GalviLin;

abstract class BaseHandler implements Handler
{

}
