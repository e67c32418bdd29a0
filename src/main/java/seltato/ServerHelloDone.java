package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The TLS server hello done handshake message.
 */
class ServerHelloDone extends HandshakeMessage
{
  public void writeTo(final OutputStream tlsStream)
  throws IOException, TlsException
  {
    tlsStream.write(0x0E);
    tlsStream.write(0);
    tlsStream.write(0);
    tlsStream.write(0);
  }
}
