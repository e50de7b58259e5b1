/*
 * Implements the SQL function STRTODATE, which takes exactly two arguments and returns a TIMESTAMP
 * by parsing the first argument's text with the second as the format.
 */
package GalviLin;

public class StrToDateFunction
    extends SqlFunction {
    public StrToDateFunction() {
        super("STRTODATE", java.sql.Types.TIMESTAMP, 2, 2);
    }

    // evaluate the function
    @Override
    public Object evaluate(EvaluationContext context, Object[] args)
        throws Exception {

        checkArguments(args);

        String str = null;
        String fmt = null;

        // A null input and any parse failure both raise the same localized "Function" error.
        if (isNull(args[0]))
            throw ErrorFactory.create("Function", ErrorFactory.localize("Convert String to Date fail."));

        str = ValueConverter.toText(args[0], "");
        fmt = ValueConverter.toText(args[1], "");
        try {
            return DateValue.parse(str, fmt);
        } catch (Exception ex) {
            throw ErrorFactory.create("Function", ErrorFactory.localize("Convert String to Date fail."));
        }
    }
}
