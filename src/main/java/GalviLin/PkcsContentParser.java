/*
 * Encodes and decodes a two-field sequence of a content type identifier and a tagged content
 * element. encode writes both fields into a scratch DerWriter, wraps them with tag 48 and appends
 * the bytes to the caller's writer. decode parses the type, accepts one identifier value before
 * parsing the content, and passes the rest to finishDecode.
 */
package GalviLin;

class PkcsContentParser
  extends BinaryCodecBase
{
  DefaultHolder contentType = new DefaultHolder();
  
  TaggedContent content = new TaggedContent(160);
  

  public PkcsContentParser()
  {
    tag = 48;
  }
  

  @Override
  public void encode(DerWriter w)
    throws CodedException
  {
    DerWriter bw = new DerWriter();
    

    contentType.encode(bw);
    


    content.encode(bw);
    
    bw.wrap(tag);
    

    w.write(bw.toByteArray());
  }
  

  @Override
  protected int decode(byte[] buf, int index)
  {
    index = contentType.parse(buf, index);
    if (!contentType.present)
      return index;
    if (contentType.value.equals("1.2.840.113549.1.9.22.1"))
    {
      index = content.parse(buf, index, new ContentElement());
      if (!content.present)
        return index;
    }
    else {
      // Any other identifier throws code 224; a missing type or content returns early at the
      // current index without calling finishDecode.
      throw new CodedException(224, "Unrecognized Content-Type object identifier " + contentType.value);
    }
    return finishDecode(buf, index);
  }
}
