package com.ixtavan.util.distributedlock.spring;

import com.ixtavan.util.distributedlock.lock.ZookeeperLock;

public interface ZookeeperLockService {

    /**
     * ttl is the client's session timeout in milliseconds, above 0; lockPath is a ZooKeeper path
     * starting with "/".
     */
    ZookeeperLock getReEnterLock(int ttl, String lockPath);
    
    ZookeeperLock getNonReEnterLock(int ttl, String lockPath);

}
