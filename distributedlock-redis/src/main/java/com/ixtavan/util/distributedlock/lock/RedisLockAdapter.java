/*
 * Shared base for the Redis lock classes, giving them common argument checks.
 */
package com.ixtavan.util.distributedlock.lock;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

public abstract class RedisLockAdapter implements RedisLock {

  /**
   * Rejects an expiry of zero or less, a negative wait or negative retries with
   * IllegalArgumentException. A wait of 0 makes retries follow at once.
   */
  protected void checkParam(int expireSec, int tryTimes, long wait, TimeUnit unit) {
    Preconditions.checkArgument(expireSec > 0, "过期时间必须大于0!");
    Preconditions.checkArgument(wait >= 0, "等待时间不能小于0!");
    Preconditions.checkArgument(tryTimes >= 0, "重试次数不能小于0!");
  }

}
