/*
 * Lock service that builds a new lock object on each call for the given key, using whichever
 * backend it was constructed with. Lock state lives only in Redis under the key, so getLock and
 * releaseLock can use separate lock objects for the same key. Each constructor rejects a null
 * backend.
 */
package com.ixtavan.util.distributedlock.spring;

import com.ixtavan.util.distributedlock.exception.NotSupportRedisInstanceException;
import com.ixtavan.util.distributedlock.lock.RedisLock;
import com.ixtavan.util.distributedlock.lock.RedisLockFactory;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.util.Pool;

public class RedisLockServiceImpl implements RedisLockService {

  /**
   * Shared factory singleton, which holds no state of its own.
   */
  private static final RedisLockFactory lockFactory = RedisLockFactory.getInstance();
  private Pool pool;
  private RedisTemplate redisTemplate;

  public RedisLockServiceImpl(Pool pool) {
    Preconditions
      .checkNotNull(
        pool,
        "Redis connection pool can not be null! You must config JedisPool or ShardedJedisPool in spring framework!");
    this.pool = pool;
  }

  public RedisLockServiceImpl(RedisTemplate redisTemplate) {
    Preconditions
      .checkNotNull(
        redisTemplate,
        "RedisTemplate connection pool can not be null! You must config RedisTemplate in spring framework!");
    this.redisTemplate = redisTemplate;
  }

  @Override
  public boolean getLock(String lockKey, int expireSec, int tryTimes, long wait, TimeUnit unit) {
    RedisLock redisLock = getRedisLock(lockKey);
    return redisLock.getLock(expireSec, tryTimes, wait, unit);
  }

  @Override
  public boolean releaseLock(String lockKey) {
    RedisLock redisLock = getRedisLock(lockKey);
    return redisLock.releaseLock();
  }

  private RedisLock getRedisLock(String lockKey) {
    RedisLock redisLock = null;
    // A pool takes precedence when set; otherwise the template is used. With neither set,
    // NotSupportRedisInstanceException is raised.
    if (pool != null) {
      redisLock = lockFactory.getRedisLock(pool, lockKey);
    } else if (redisTemplate != null) {
      redisLock = lockFactory.getRedisLock(redisTemplate, lockKey);
    }
    if (redisLock == null) {
      throw new NotSupportRedisInstanceException();
    }
    return redisLock;
  }

}
