/*
 * Declares a lock contract with timed acquisition, release and close.
 */
package com.ixtavan.util.distributedlock.lock;

import java.util.concurrent.TimeUnit;

public interface ZookeeperLock {

    boolean getLock(long timeout, TimeUnit unit);

    boolean releaseLock();
    
    void close();

}
