package GalviLin;

/**
 * A forward-only cursor over the 15-string records of a property list. Before the first next()
 * it stands before the first record.
 */
class PropertyCursor {
    /** The number of strings in one record. */
    private static final int RECORD_SIZE = 15;
    private static final int VISIBLE_SLOT = 8;

    private final String[] data;
    private int start = -RECORD_SIZE;

    public PropertyCursor(String[] data) {
        this.data = data;
    }

    /**
     * Moves to the next record; false once there is none.
     */
    public boolean next() {
        if (start + RECORD_SIZE >= data.length)
            return false;
        start += RECORD_SIZE;
        return true;
    }

    /**
     * The slot (0 to 14) of the current record.
     */
    public String getString(int slot) {
        return data[start + slot];
    }

    /**
     * Whether the current record's visible slot reads as true.
     */
    public boolean isVisible() {
        return StringUtils.toBooleanOrDefault(getString(VISIBLE_SLOT), false);
    }
}
