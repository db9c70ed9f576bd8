/*
 * Exception that can carry an LMX_STATUS: the no-argument constructor sets LMX_SUCCESS, the status
 * constructor sets the given value, and the message and cause constructors leave it null unless
 * setStatus is called.
 */
package com.pelvavel.lmx;

import com.pelvavel.lmx.LmxData.LMX_STATUS;

public class LmxException extends Exception
{
  private LMX_STATUS m_Status;

  public LmxException()
  {
    super();
    m_Status = LMX_STATUS.LMX_SUCCESS;
  }

  public LmxException(String message)
  {
    super(message);
  }

  public LmxException(Throwable cause)
  {
    super(cause);
  }

  public LmxException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public LmxException(LMX_STATUS Err)
  {
    // The message is the status's toString(); a null status gets a fixed text instead.
    super((Err != null) ? Err.toString() : "null error status");
    m_Status = Err;
  }

  public void setStatus(LMX_STATUS Err)
  {
    m_Status = Err;
  }

  public LMX_STATUS getStatus()
  {
    return m_Status;
  }
}
