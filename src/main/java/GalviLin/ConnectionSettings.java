/*
 * Declares paired getters and setters for a connection's host, port, timeout, retry count, secure
 * flag and listener, plus isOpen and isClosed state queries, on top of RowSource; the interface is
 * package-private.
 */
package GalviLin;

/**
 * Every member throws CodedException except isOpen, isClosed and getListener, which declare no
 * checked exception.
 */
interface ConnectionSettings extends RowSource
{
  void setHost(String host)
    throws CodedException;
  
  String getHost()
    throws CodedException;
  
  void setPort(int port)
    throws CodedException;
  
  int getPort()
    throws CodedException;
  
  void setTimeout(int timeout)
    throws CodedException;
  
  int getTimeout()
    throws CodedException;
  
  void setRetries(int retries)
    throws CodedException;
  
  int getRetries()
    throws CodedException;
  
  void setSecure(boolean secure)
    throws CodedException;
  
  boolean isSecure()
    throws CodedException;
  
  boolean isOpen();
  
  boolean isClosed();
  
  void setListener(ConnectionListener listener)
    throws CodedException;
  
  ConnectionListener getListener();
}
