package GalviLin;

/**
 * A list of connection property definitions: one flat array of 15-string records (name, display
 * name, type, default, allowed values, description, required, category, visible, sensitivity,
 * ordinal, category ordinal, condition, session flag, tags).
 */
interface PropertyProvider {

    /**
     * A new array on every call.
     */
    String[] getProperties();
}
