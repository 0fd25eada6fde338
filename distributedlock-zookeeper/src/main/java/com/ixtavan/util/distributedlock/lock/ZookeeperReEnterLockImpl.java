package com.ixtavan.util.distributedlock.lock;

import com.google.common.base.Preconditions;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZookeeperReEnterLockImpl extends ZookeeperLockAdapter {
	private static final CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
	private CuratorFramework client;
	private InterProcessMutex lock;
	public ZookeeperReEnterLockImpl(String zookeeperServer,int sessionTimeoutMs,String lockPath){
		Preconditions.checkArgument(sessionTimeoutMs>0,"sessionTimeoutMs需要大于0!");
		// Each instance builds and starts its own client with a 1000 ms connection timeout.
		// Retries start at a 100 ms base sleep, with at most 2 retries.
		// The builder is shared by all instances, so it is set and built under its own lock.
		synchronized (builder) {
		client = builder.connectString(zookeeperServer).connectionTimeoutMs(1000).
				sessionTimeoutMs(sessionTimeoutMs).retryPolicy(new ExponentialBackoffRetry(100,2)).build();
		}
		client.start();	
		// Reentrant per thread, so every successful acquire needs a matching release.
		lock = new InterProcessMutex(client, lockPath);
	}
	@Override
	protected InterProcessLock getLockInstance(){
		return lock;
	}
	@Override
	protected CuratorFramework getClient(){
		return client;
	}
}
