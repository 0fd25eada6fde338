/*
 * Key-based lock contract: each call names its lock by key, so releaseLock takes the key that
 * getLock used.
 */
package com.ixtavan.util.distributedlock.spring;

import java.util.concurrent.TimeUnit;

public interface RedisLockService {

    boolean getLock(String lockKey, int expireSec, int tryTimes, long wait, TimeUnit unit);

    boolean releaseLock(String lockKey);

}
