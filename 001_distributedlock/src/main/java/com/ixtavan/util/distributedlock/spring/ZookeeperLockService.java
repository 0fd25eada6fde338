package com.ixtavan.util.distributedlock.spring;

import com.ixtavan.util.distributedlock.lock.ZookeeperLock;

public interface ZookeeperLockService {

    /**
     * Takes the same lockType and lockKey as getNonReEnterLock; only the method called differs.
     */
    ZookeeperLock getReEnterLock(int lockType, String lockKey);
    
    ZookeeperLock getNonReEnterLock(int lockType, String lockKey);

}
