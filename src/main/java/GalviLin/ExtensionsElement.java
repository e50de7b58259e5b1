package GalviLin;

/**
 * The Extensions block. Only the Extension class is supported. See Extension.
 */
class ExtensionsElement extends CollectionCodec
{
    /**
     * Constructs the object and sets its type as 48.
     * @see CollectionCodec
     */
    public ExtensionsElement()
    {
        tag = 48;
    }


    /**
     * Encodes each extension into a new buffer, wraps it with this element's type
     * and appends the result to the given writer.
     * @param   data        The writer that receives the encoded extensions.
     * @throws  CodedException If an element is not an Extension.
     * @see     Extension
     */
    @Override
    public void encode(DerWriter data)
        throws CodedException
    {
        // All extensions are encoded into a separate buffer first, so a type error leaves data
        // untouched.
        DerWriter writer = new DerWriter();

        for (int i = 0; i < elements.size(); i++)
        {
            if (!(elements.get(i) instanceof Extension))
            {
                // Every item must be an Extension; any other element aborts the whole encode.
                throw new CodedException(ErrorCodes.code222, "Type validation error in Extensions.");
            }

            Extension ext = (Extension)elements.get(i);
            ext.encode(writer);
        }
     
        // The wrap is applied once around the full set of extensions, and is applied even when the
        // list is empty.
        writer.wrap(tag);
        data.write(writer.toByteArray());
    }

    /**
     * Creates and returns an empty Extension.
     */
    @Override
    protected BinaryCodecBase createElement()
    {
        return new Extension();
    }
}
