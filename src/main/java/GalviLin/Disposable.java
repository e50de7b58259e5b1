package GalviLin;

import java.io.IOException;

/** An object holding resources that dispose releases. */
public interface Disposable {
  void dispose() throws IOException;
}
