package GalviLin;

/**
 * A keyword that takes special children (catch, finally, else, first, last, info, cache ...):
 * the parser hands it each child element once the child is complete.
 */
public interface ChildAcceptor {

	void addChild(ElementNode child);
}
