package GalviLin;

/**
 * XML data a node can be made over.
 */
public interface XmlSource {
}
