package GalviLin;

/**
 * A constant value: a string, a number, a boolean or null.
 */
public class Literal extends Type {

    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
