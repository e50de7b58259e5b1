package GalviLin;

// Reads the value stored under the key from the given page.
class PropertyValueReader implements ValueLoader {

    public String key;
    public String value;

    @Override
    public void resolve(ResultPage page) throws OperationException {
        // Overwrites any earlier value; key must be set before this runs.
        value = page.getString(key);
    }
}
