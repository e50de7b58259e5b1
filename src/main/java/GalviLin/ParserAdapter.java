/*
 * Package-private subclass of ParserBase that adds no members.
 */
package GalviLin;

class ParserAdapter extends ParserBase {}
