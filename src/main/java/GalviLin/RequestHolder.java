package GalviLin;

/**
 * Holds the HTTP exchange of the request the current thread serves. The server puts it here
 * before a request runs and clears it (null) afterwards.
 */
public class RequestHolder {
  private static final ThreadLocal<HttpResponse> CURRENT = new ThreadLocal<HttpResponse>();

  /**
   * The exchange of the current thread, or null outside a request.
   */
  public static HttpResponse getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(HttpResponse response) {
    if (response == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(response);
    }
  }
}
