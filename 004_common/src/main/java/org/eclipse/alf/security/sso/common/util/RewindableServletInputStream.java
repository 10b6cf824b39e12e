package org.eclipse.alf.security.sso.common.util;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Servlet input stream that keeps what it has read from the request body, so the body can be
 * read again: {@link #reset()} goes back to the last mark, or to the start when none is set.
 */
public class RewindableServletInputStream extends ServletInputStream
{
  private final ServletInputStream source;
  private byte[] buffer = new byte[1024];
  /** number of bytes read from the source so far */
  private int count = 0;
  /** position of the next byte to return */
  private int pos = 0;
  private int markPos = 0;
  private boolean sourceFinished = false;

  public RewindableServletInputStream(ServletInputStream source) throws IOException
  {
    if (source == null) { throw new IOException("No input stream to wrap"); }
    this.source = source;
  }

  /**
   * Makes sure at least one unread byte is buffered, unless the source is exhausted
   * @return false at the end of the stream
   */
  private boolean fill(int wanted) throws IOException
  {
    if (pos < count) { return true; }
    if (sourceFinished) { return false; }
    if (count + wanted > buffer.length)
    {
      byte[] larger = new byte[Math.max(buffer.length * 2, count + wanted)];
      System.arraycopy(buffer, 0, larger, 0, count);
      buffer = larger;
    }
    int n = source.read(buffer, count, buffer.length - count);
    if (n < 0)
    {
      sourceFinished = true;
      return false;
    }
    count += n;
    return n > 0 || fill(wanted);
  }

  @Override
  public int read() throws IOException
  {
    if (!fill(1)) { return -1; }
    return buffer[pos++] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0) { return 0; }
    if (!fill(len)) { return -1; }
    int n = Math.min(len, count - pos);
    System.arraycopy(buffer, pos, b, off, n);
    pos += n;
    return n;
  }

  @Override
  public int available() throws IOException
  {
    return (count - pos) + (sourceFinished ? 0 : source.available());
  }

  @Override
  public boolean markSupported()
  {
    return true;
  }

  /**
   * Marks the current position; the read limit is not needed, as everything read is kept
   */
  @Override
  public synchronized void mark(int readlimit)
  {
    markPos = pos;
  }

  @Override
  public synchronized void reset() throws IOException
  {
    pos = markPos;
  }

  @Override
  public boolean isFinished()
  {
    return sourceFinished && pos >= count;
  }

  @Override
  public boolean isReady()
  {
    return pos < count || source.isReady();
  }

  @Override
  public void setReadListener(ReadListener readListener)
  {
    source.setReadListener(readListener);
  }
}
