package com.garderen.logging.context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger for one class, backed by java.util.logging: trace is FINEST, debug is FINE and
 * info is INFO.
 */
public class ContextLogger
{
  private final Logger logger;

  public ContextLogger(String name)
  {
    // Loggers are shared per name, so a level set on this name applies to every ContextLogger of
    // the class.
    logger = Logger.getLogger(name);
  }

  /**
   * Lets callers skip building a costly message; FINEST is below the INFO level that
   * java.util.logging uses by default.
   */
  public boolean isTraceEnabled()
  {
    return logger.isLoggable(Level.FINEST);
  }

  public void trace(String message)
  {
    logger.finest(message);
  }

  public boolean isDebugEnabled()
  {
    return logger.isLoggable(Level.FINE);
  }

  public void debug(String message)
  {
    logger.fine(message);
  }

  public boolean isInfoEnabled()
  {
    return logger.isLoggable(Level.INFO);
  }

  public void info(String message)
  {
    logger.info(message);
  }
}
