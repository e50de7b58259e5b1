package GalviLin;

/**
 * Whether the platform's managed security API is used.
 */
public class SecurityConfig {
  private static boolean enabled = true;

  public static void setEnabled(boolean value) {
    enabled = value;
  }
}
