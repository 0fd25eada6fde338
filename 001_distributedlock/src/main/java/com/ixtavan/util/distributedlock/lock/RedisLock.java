package com.ixtavan.util.distributedlock.lock;

import java.util.concurrent.TimeUnit;

public interface RedisLock {

    /**
     * Both the key arguments are ints, and timeout is counted in the given unit.
     */
    boolean getLock(int type, int bizKey, long timeout, TimeUnit unit);

    /**
     * Takes no arguments, so an instance has to keep whatever getLock locked.
     */
    boolean releaseLock();

}
