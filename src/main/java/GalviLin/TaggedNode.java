/*
 * Public NodeBase subclass marked with NodeTag that adds no members.
 */
package GalviLin;

public class TaggedNode extends NodeBase implements
  NodeTag
{
  public TaggedNode() {}
}
