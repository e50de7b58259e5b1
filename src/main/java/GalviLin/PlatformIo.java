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

/** The sockets, files and text helpers that differ between platforms. */
interface PlatformIo {
  boolean isBroadcastEnabled(DatagramSocket datagramSocket);

  void setReceiveBuffer(Socket socket, int bufferSize) throws SocketException;

  int getReceiveBuffer(Socket socket) throws SocketException;

  void setSendBuffer(Socket socket, int bufferSize) throws SocketException;

  int getSendBuffer(Socket socket) throws SocketException;

  DatagramSocket createDatagramSocket(InetAddress localAddress, int localPort, boolean allowBroadcast) throws IOException;

  void connectDatagram(DatagramSocket socket, InetAddress remoteAddress, int remotePort);

  void setReceiveBuffer(DatagramSocket socket, int bufferSize) throws SocketException;

  int getReceiveBuffer(DatagramSocket socket) throws SocketException;

  void setSendBuffer(DatagramSocket socket, int bufferSize) throws SocketException;

  int getSendBuffer(DatagramSocket socket) throws SocketException;

  MulticastSocket createMulticastSocket(InetAddress groupAddress, int port, boolean allowBroadcast) throws IOException;

  void setTimeToLive(MulticastSocket socket, int ttl) throws IOException;

  int getTimeToLive(MulticastSocket socket) throws IOException;

  void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int length);

  /** A new empty temporary file in the system's temporary directory. */
  File createTempFile() throws CodedException;

  /** A new empty temporary file in baseDirectory, or in the system's one if that is missing. */
  File createTempFile(String baseDirectory) throws CodedException;

  String urlEncode(String string) throws IOException;

  /** source with every occurrence of the literal pattern replaced. */
  String replaceAll(String source, String pattern, String replacement);

  File[] listRoots();

  /** Opens (creating if absent) fileName for reading and writing, sized to length. */
  RandomAccessFile openRandomAccessFile(String fileName, long length) throws IOException;
}
