package GalviLin;

import java.io.IOException;

/**
 * Sends the bytes the request built itself (flags.output, e.g. the document of an info format)
 * as the response; items are not written.
 */
public class PassThroughRenderer implements RenderListener {
  public void begin(RenderContext context) {
  }

  public void writeItem(RenderContext context, DataSet item) {
  }

  /**
   * There is no format to report the error in, so it is passed on.
   */
  public void writeError(RenderContext context, OperationException error) {
    throw error;
  }

  public void end(RenderContext context) {
    if (context.flags.output == null) return;
    try {
      context.getOutputStream().write(context.flags.output);
    } catch (IOException ex) {
      throw new RenderException("passthrough", "Unable to write the response: " + CodedException.messageOf(ex));
    }
  }
}
