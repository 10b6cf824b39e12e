/*
 * Both write forms return without keeping any bytes, so nothing sent here can be read back.
 */
package org.eclipse.alf.security.sso.common.io;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Servlet output stream that discards everything written to it.
 */
public class NullServletOutputStream extends ServletOutputStream
{
  @Override
  public void write(int b)
  {
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
  }

  @Override
  public boolean isReady()
  {
    // Always ready, because discarding never blocks; the write listener is not stored, so it is
    // never called.
    return true;
  }

  @Override
  public void setWriteListener(WriteListener writeListener)
  {
  }
}
