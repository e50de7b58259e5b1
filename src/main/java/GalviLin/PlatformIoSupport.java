/*
 * Implements PlatformIo with plain java.net and java.io calls for stream, datagram and multicast
 * sockets, temporary and random-access files, and string helpers. It keeps no fields, so every
 * method works only on its arguments. The four buffer setters change a size only when it is larger
 * than 2048 bytes. A failure to create a temporary file is rethrown as a CodedException carrying
 * code285.
 */
package GalviLin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;

/**
 * Default platform IO support built on the standard java.net and java.io classes.
 */
class PlatformIoSupport
  implements PlatformIo
{
  @Override
  public boolean isBroadcastEnabled(DatagramSocket datagramSocket)
  {
    // Returns false for any socket, without querying it.
    return false;
  }

  // Stream sockets
  @Override
  public void setReceiveBuffer(Socket socket, int bufferSize)
    throws SocketException
  {
    // A requested size of 2048 or less is ignored, so a call with 1024 leaves the socket's current
    // receive buffer as it is.
    if (bufferSize > 2048) {
      socket.setReceiveBufferSize(bufferSize);
    }
  }

  @Override
  public int getReceiveBuffer(Socket socket)
    throws SocketException
  {
    return socket.getReceiveBufferSize();
  }

  @Override
  public void setSendBuffer(Socket socket, int bufferSize)
    throws SocketException
  {
    if (bufferSize > 2048) {
      socket.setSendBufferSize(bufferSize);
    }
  }

  @Override
  public int getSendBuffer(Socket socket)
    throws SocketException
  {
    return socket.getSendBufferSize();
  }

  // Datagram sockets
  @Override
  public DatagramSocket createDatagramSocket(InetAddress localAddress, int localPort, boolean allowBroadcast)
    throws IOException
  {
    // Binds to the given local port and address; per java.net, port 0 lets the system pick a free
    // port.
    return new DatagramSocket(localPort, localAddress);
  }

  @Override
  public void connectDatagram(DatagramSocket socket, InetAddress remoteAddress, int remotePort)
    throws IllegalArgumentException, SecurityException
  {
     socket.connect(remoteAddress, remotePort);
  }

  @Override
  public void setReceiveBuffer(DatagramSocket socket, int bufferSize)
  throws SocketException
  {
    if (bufferSize > 2048) {
      socket.setReceiveBufferSize(bufferSize);
    }
  }

  @Override
  public int getReceiveBuffer(DatagramSocket socket)
    throws SocketException
  {
    return socket.getReceiveBufferSize();
  }

  @Override
  public void setSendBuffer(DatagramSocket socket, int bufferSize)
    throws SocketException
  {
    if (bufferSize > 2048) {
      socket.setSendBufferSize(bufferSize);
    }
  }

  @Override
  public int getSendBuffer(DatagramSocket socket)
    throws SocketException
  {
    return socket.getSendBufferSize();
  }

  // Multicast sockets
  @Override
  public MulticastSocket createMulticastSocket(InetAddress groupAddress, int port, boolean allowBroadcast)
    throws IOException
  {
    // Binds on the given port at the wildcard address; no group is joined here.
    return new MulticastSocket(port);
  }

  @Override
  public void setTimeToLive(MulticastSocket socket, int ttl)
    throws IOException
  {
    socket.setTimeToLive(ttl);
  }

  @Override
  public int getTimeToLive(MulticastSocket socket)
    throws IOException
  {
    return socket.getTimeToLive();
  }

  @Override
  public void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int length)
  {
    packet.setData(buffer, offset, length);
  }

  @Override
  public File createTempFile() throws CodedException {
    // Passing null sends the file to the system's default temporary directory.
    return createTempFile(null);
  }

  @Override
  public File createTempFile(String baseDirectory) throws CodedException
  {
    try
    {
      File baseDirFile = null;
      // A null, empty or nonexistent directory leaves baseDirFile null, which File.createTempFile
      // takes as the default temporary directory.
      if ((baseDirectory != null) && (baseDirectory.length() > 0))
      {
        baseDirFile = new File(baseDirectory);
        if (!baseDirFile.exists())
          baseDirFile = null;
      }
      // With a null suffix, File.createTempFile appends ".tmp" to a name starting with "ipw".
      return File.createTempFile("ipw", null, baseDirFile);
    }
    catch (IOException ioError)
    {
      // The IOException is wrapped so callers only have to handle CodedException.
      String msg = "Error creating temporary file: " + CodedException.messageOf(ioError);
      throw new CodedException(ErrorCodes.code285, msg);
    }
  }

  @Override
  public String urlEncode(String string)
    throws IOException
  {
    return URLEncoder.encode(string);
  }

  @Override
  public String replaceAll(String source, String pattern, String replacement)
  {
    // An empty pattern would match at every index without advancing, so the source is returned
    // unchanged.
    int len = pattern.length();
    if (len == 0) return source;
    int i, j = 0;
    StringBuffer buf = new StringBuffer();
    while (j < source.length())
    {
      // Scans left to right for non-overlapping matches: for "a-b-c" with "-" and "+", i is 1 then
      // 3, the buffer grows to "a+" and "a+b+", and the tail "c" gives "a+b+c".
      i = source.indexOf(pattern, j);
      if (i == -1)
      {
        buf.append(source.substring(j));
        break;
      }
      buf.append(source.substring(j, i)).append(replacement);
      j = i + len;
    }
    return buf.toString();
  }

  @Override
  public File[] listRoots()
  {
    return File.listRoots();
  }

  @Override
  public RandomAccessFile openRandomAccessFile(String fileName, long length)
    throws IOException
  {
    // Mode "rw" creates the file when it does not exist.
    RandomAccessFile result = new RandomAccessFile(fileName, "rw");
    // After seeking to length, setLength truncates or extends the file to exactly length bytes,
    // and the returned file is positioned at its end.
    result.seek(length);
    result.setLength(length);
    return result;
  }
}
