/*
 * Runs a handler, then its parent, so a chain runs upward to the root; each handler's exception
 * goes into the shared errors list instead of propagating, and the parent still runs.
 */
package GalviLin;

import java.util.List;

public abstract class ChainedHandler implements Handler {
    protected final ChainedHandler   parent;
    protected final List<Exception>  errors;

    protected ChainedHandler(final ChainedHandler parent, final List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    @Override
    public abstract void handle(Filter filter, Output output) throws Exception;

    public void runSafely(final Filter filter, final Output output) {
        try {
            handle(filter, output);
        }
        catch (Exception e) {
            // Without an errors list the exception is dropped.
            if (errors != null) {
                errors.add(e);
            }
        }
        finally {
            if (parent != null) {
                parent.runSafely(filter, output);
            }
        }
    }
}
