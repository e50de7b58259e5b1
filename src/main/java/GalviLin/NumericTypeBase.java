package GalviLin;

/**
 * A setting held as text, with the type codes its subclass sets it up with (init or configure)
 * and a mode.
 */
abstract class NumericTypeBase {
    protected int typeCode;
    protected int subCode;
    protected boolean flag;
    protected int mode;
    private String value;

    protected void init(int typeCode, int subCode) {
        this.typeCode = typeCode;
        this.subCode = subCode;
    }

    protected void configure(int typeCode, int subCode, boolean flag) {
        init(typeCode, subCode);
        this.flag = flag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
