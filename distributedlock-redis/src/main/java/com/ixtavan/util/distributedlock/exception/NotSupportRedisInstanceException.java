/*
 * Unchecked error raised when the lock service has no usable Redis backend.
 */
package com.ixtavan.util.distributedlock.exception;

public class NotSupportRedisInstanceException extends RuntimeException {

  public NotSupportRedisInstanceException() {
    super("not support redis instance exception");
  }

}
