package GalviLin;

/**
 * Marks a node that stands for a tag.
 */
public interface NodeTag {
}
