package ru.quarezo.privacydot.networking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * This class can be used to measure RTT between two hosts using TCP.
 */
public class TcpRtt {
  static String TAG = "privacydot/TcpRtt";
  /**
   * Returns milliseconds from starting the connect until the first reply bytes arrive, or 0 on any
   * IOException, an invalid address or a peer that closes without replying. The channel and the
   * selector are closed on return.
   */
  public static long measureRtt(String host, int port) 
  {
    //Create new nonblocking connection, and a Selector to monitor all unblocking connections
    try (final var socketChannel = SocketChannel.open(); final var selector = Selector.open()) {
      InetSocketAddress address = new InetSocketAddress(host, port);
      socketChannel.configureBlocking(false);
      //Register the Selector
      socketChannel.register(selector, SelectionKey.OP_CONNECT);
      //Mark the time before connecting:
      long time = System.nanoTime();
      //Start connecting
      socketChannel.connect(address);      
      //loop until a reply is read:
      while (true) 
        {
                // select() has no timeout, so a host that accepts but never answers blocks this
                // call indefinitely; callers only bound how long they wait for it.
                selector.select();
               final var iterator = selector.selectedKeys().iterator();
       
                while (iterator.hasNext()) 
                {
                    final var key = iterator.next();
                    iterator.remove();

                    if (key.isConnectable()) 
                    {
                        // If finishConnect is not yet complete, OP_CONNECT stays set and the next
                        // select retries.
                        if (((SocketChannel)key.channel()).finishConnect()) 
                        {
                            // After connecting, send a payload so a server that answers any input
                            // produces a readable reply.
                            key.interestOps(SelectionKey.OP_WRITE);
                        }
                        continue;
                    } 
                    else if (key.isWritable()) 
                    {
                       ((SocketChannel)key.channel()).write(ByteBuffer.wrap("Ping".getBytes()));
                        key.interestOps(SelectionKey.OP_READ);
                        continue;
                    }
                    else if (key.isReadable()) 
                    {
                      // A read of 0 keeps waiting; -1 means the peer closed without replying.
                      final int readByteCount = ((SocketChannel)key.channel()).read(ByteBuffer.allocate(0x400));
                        if (readByteCount > 0) 
                            return Math.round((System.nanoTime() - time) / 1000000.0);
                        if (readByteCount < 0)
                            return 0;
                        continue;
                    }
                }
            }
        }
    catch(IOException | IllegalArgumentException e)
        {
        }
    return 0;
    }
}
