package GalviLin;

/**
 * The Extensions block. Only the Extension class is supported. See Extension.
 */
class ExtensionsElement extends ExtensionList
{
    /**
     * Constructs the object and sets its type as 48.
     * @see ExtensionList
     */
    public ExtensionsElement()
    {
        type = 48;
    }


    /**
     * Encodes each extension into a new buffer, wraps it with this element's type
     * and appends the result to the given writer.
     * @param   data        The writer that receives the encoded extensions.
     * @throws  ProtocolException If an element is not an Extension.
     * @see     Extension
     */
    @Override
    public void encode(BinaryWriter data)
        throws ProtocolException
    {
        // All extensions are encoded into a separate buffer first, so a type error leaves data
        // untouched.
        BinaryWriter writer = new BinaryWriter();

        for (int i = 0; i < items.size(); i++)
        {
            if (!(items.get(i) instanceof Extension))
            {
                // Every item must be an Extension; any other element aborts the whole encode.
                throw new ProtocolException(222, "Type validation error in Extensions.");
            }

            Extension ext = (Extension)items.get(i);
            ext.encode(writer);
        }
     
        // The wrap is applied once around the full set of extensions, and is applied even when the
        // list is empty.
        writer.wrap(type);
        data.write(writer.toByteArray());
    }

    /**
     * Creates and returns an empty Extension.
     */
    @Override
    protected ExtensionFactory createElement()
    {
        return new Extension();
    }
}
