package GalviLin;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * A C-like expression over literals, as if's exp gives it once its [...] parts are replaced:
 * comparisons (==, !=, <, >, <=, >=), &&, ||, !, arithmetic and quoted strings. It names no
 * variables, calls no methods and changes nothing.
 */
public class ScriptExpression {
  private static final JexlEngine ENGINE = new JexlBuilder()
      .features(new JexlFeatures().sideEffect(false).sideEffectGlobal(false).loops(false).lambda(false)
          .newInstance(false).methodCall(false).annotation(false).pragma(false).localVar(false))
      .permissions(JexlPermissions.RESTRICTED).strict(true).silent(false).cache(0).create();
  private JexlExpression expression;

  private ScriptExpression(JexlExpression expression) {
    this.expression = expression;
  }

  /**
   * Parses the text; the mode is the kind of expression the caller wants (1: a condition).
   */
  public static ScriptExpression parse(String text, int mode) {
    try {
      return new ScriptExpression(ENGINE.createExpression(text));
    } catch (JexlException ex) {
      throw new ExpressionException(ex.getMessage(), ex);
    }
  }

  /**
   * The value of the expression as text, or null; the context is not read (null).
   */
  public String evaluate(Object context) {
    try {
      Object value = expression.evaluate(new MapContext());
      return value == null ? null : String.valueOf(value);
    } catch (JexlException ex) {
      throw new ExpressionException(ex.getMessage(), ex);
    }
  }
}
