package GalviLin;

/**
 * The base of the parsers of query text.
 */
public class ParserBase {
}
