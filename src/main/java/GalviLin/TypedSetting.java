/*
 * Exposes the value held by NumericTypeBase as a string label, set up by init(13, 1).
 */
package GalviLin;

class TypedSetting extends NumericTypeBase {
    public TypedSetting() {
        init(13, 1);
    }

    public String getLabel() {
        return getValue();
    }

    public void setLabel(String value) {
        setValue(value);
    }
}
