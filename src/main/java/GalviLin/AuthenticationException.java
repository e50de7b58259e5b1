package GalviLin;

/**
 * A request denied by an allow rule.
 */
public class AuthenticationException extends OperationException {
  public AuthenticationException(ParseException cause) {
    super(cause.getCode(), cause.getMessage(), cause);
  }
}
