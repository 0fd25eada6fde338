/*
 * Wraps a Curator inter-process lock and the client it runs on, both supplied by subclasses
 * through the two abstract accessors. Acquire and release exceptions become a logged false result
 * instead of being thrown, and close shuts the client down.
 */
package com.ixtavan.util.distributedlock.lock;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZookeeperLockAdapter implements ZookeeperLock {
	private static final Logger logger = LoggerFactory.getLogger(ZookeeperLockAdapter.class);
	@Override
	protected void finalize() throws Throwable {
	    if(getClient()!=null){
	        try {
	            getClient().close();
            } catch (Exception e) {
            }
	    }
	    super.finalize();
	}
	/**
	 * Waits up to the given time for the lock and returns whether it was acquired.
	 */
	public boolean getLock(long time, TimeUnit unit) {
		try {
			if(time>0&&unit!=null){
				return getLockInstance().acquire(time, unit);
			}
			// no usable wait given: try once with a minimal timeout
			return getLockInstance().acquire(1, TimeUnit.MICROSECONDS);
		} catch (Exception e) {
			// A timeout and an exception both return false, and the exception itself is not
			// included in the log.
			logger.error("get zookeeper lock error!");
			return false;
		}	
	}
	public boolean releaseLock() {
		try {
			if(getLockInstance()!=null){
				getLockInstance().release();
			}
			// Also returns true when no lock instance exists.
			return true;
		} catch (Exception e) {
			logger.error("release zookeeper lock error!");
			return false;
		}	
	}
	
	public void close() {
	    if(getClient()!=null){
            getClient().close();
        }
	}
	
    abstract InterProcessLock getLockInstance();
    abstract CuratorFramework getClient();
}
