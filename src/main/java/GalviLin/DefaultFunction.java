/*
 * Declares no members, so it behaves exactly as BaseFunction.
 */
package GalviLin;

class DefaultFunction extends BaseFunction {
}
