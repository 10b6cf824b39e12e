package org.eclipse.alf.security.sso.common.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates unique identifiers.
 */
public class UIDGenerator
{
  private static final AtomicLong counter = new AtomicLong();
  private static final String START = Long.toString(System.currentTimeMillis(), 36);

  /**
   * @return a random UUID in its 36 character form
   */
  public static String getUUID()
  {
    return UUID.randomUUID().toString();
  }

  /**
   * @return a short identifier, unique within this process: the process start time and a
   *         sequence number, both in base 36
   */
  public static String getSimpleUID()
  {
    return START + "-" + Long.toString(counter.incrementAndGet(), 36);
  }
}
