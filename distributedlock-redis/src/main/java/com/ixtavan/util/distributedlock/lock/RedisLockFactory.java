/*
 * Eagerly created singleton that turns a pool or a RedisTemplate, plus a key, into a new lock
 * object. The overload chosen by argument type selects the implementation.
 */
package com.ixtavan.util.distributedlock.lock;

import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.util.Pool;

public class RedisLockFactory {

  private static volatile RedisLockFactory factory = null;

  static {
    factory = new RedisLockFactory();
  }

  private RedisLockFactory() {}

  public static RedisLockFactory getInstance() {
    return factory;
  }

  public RedisLock getRedisLock(Pool jedisPool, String key) {
    return new JedisRedisLock(jedisPool, key);
  }

  public RedisLock getRedisLock(RedisTemplate redisTemplate, String key) {
    return new RedisTemplateRedisLock(redisTemplate, key);
  }
}
