package GalviLin;

/**
 * Every member throws ExceptionUtils except isOpen, isClosed and getListener, which declare no
 * checked exception.
 */
interface ConnectionSettings extends RowSource
{
  void setHost(String host)
    throws ExceptionUtils;
  
  String getHost()
    throws ExceptionUtils;
  
  void setPort(int port)
    throws ExceptionUtils;
  
  int getPort()
    throws ExceptionUtils;
  
  void setTimeout(int timeout)
    throws ExceptionUtils;
  
  int getTimeout()
    throws ExceptionUtils;
  
  void setRetries(int retries)
    throws ExceptionUtils;
  
  int getRetries()
    throws ExceptionUtils;
  
  void setSecure(boolean secure)
    throws ExceptionUtils;
  
  boolean isSecure()
    throws ExceptionUtils;
  
  boolean isOpen();
  
  boolean isClosed();
  
  void setListener(ConnectionListener listener)
    throws ExceptionUtils;
  
  ConnectionListener getListener();
}
