package GalviLin;

/**
 * Adds no members, so it behaves exactly as ObjectIdentifier.
 */
class DefaultHolder extends ObjectIdentifier {
}
