package GalviLin;

/**
 * How far a filter is normalized: Simplify drops repeated terms; ValuePropagation also carries
 * the terms across column equalities (a.x = b.y, b.y = 5 gives a.x = 5).
 */
public enum Mode {
	Simplify, ValuePropagation
}
