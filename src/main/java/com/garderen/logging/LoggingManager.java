package com.garderen.logging;

import com.garderen.logging.context.ContextLogger;

/**
 * Hands out the loggers the library writes to; the lines go to java.util.logging.
 */
public class LoggingManager
{
  /**
   * @param clazz the class that logs
   * @return a logger named after the class
   */
  public static ContextLogger getContextLogger(Class<?> clazz)
  {
    // Each call builds a new wrapper, but java.util.logging hands back the same Logger for a given
    // name.
    return new ContextLogger(clazz.getName());
  }
}
