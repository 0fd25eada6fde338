package com.ixtavan.util.distributedlock.lock;

import java.util.concurrent.TimeUnit;

public interface RedisLock {

    /**
     * expireSec is the seconds until the lock key expires; tryTimes is the number of retries,
     * wait apart, and wait is counted in the given unit.
     */
    boolean getLock(int expireSec, int tryTimes, long wait, TimeUnit unit);

    /**
     * Takes no arguments, so an instance has to keep whatever getLock locked.
     */
    boolean releaseLock();

}
