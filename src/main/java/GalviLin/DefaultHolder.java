package GalviLin;

/**
 * Adds no members, so it behaves exactly as HolderBase.
 */
class DefaultHolder extends HolderBase {
}
