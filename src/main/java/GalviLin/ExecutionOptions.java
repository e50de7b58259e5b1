package GalviLin;

/**
 * Options a host passes with a request to ConnectorRuntime.createRequest.
 */
public class ExecutionOptions {
}
