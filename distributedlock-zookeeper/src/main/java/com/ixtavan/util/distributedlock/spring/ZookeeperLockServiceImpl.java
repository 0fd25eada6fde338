/*
 * Hands out ZooKeeper locks for one server string, which the constructor requires to be non-empty.
 * Each call builds a new lock object that starts its own client, and that client stays open until
 * the lock's close is called.
 */
package com.ixtavan.util.distributedlock.spring;

import com.ixtavan.util.distributedlock.lock.ZookeeperLock;
import com.ixtavan.util.distributedlock.lock.ZookeeperNotReEnterLockImpl;
import com.ixtavan.util.distributedlock.lock.ZookeeperReEnterLockImpl;
import com.google.common.base.Preconditions;

import org.springframework.util.StringUtils;

public class ZookeeperLockServiceImpl implements ZookeeperLockService {
	private String zookeeper;
	
	public ZookeeperLockServiceImpl(String zookeeper){
		Preconditions.checkArgument(!StringUtils.isEmpty(zookeeper),"zookeeper.server need config in properties,and placehold by spring");
		this.zookeeper = zookeeper;
	}
	/**
	 * ttl becomes the client's session timeout in milliseconds and must be above zero, or the lock
	 * constructor throws IllegalArgumentException.
	 */
	public ZookeeperLock getReEnterLock(int ttl, String lockPath) {
		return new ZookeeperReEnterLockImpl(zookeeper, ttl, lockPath);
	}

	public ZookeeperLock getNonReEnterLock(int ttl, String lockPath) {
		return new ZookeeperNotReEnterLockImpl(zookeeper, ttl, lockPath);
	}

}
