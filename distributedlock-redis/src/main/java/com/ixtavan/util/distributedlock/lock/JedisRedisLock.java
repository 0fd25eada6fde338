/*
 * Acquires and releases a Redis lock through a Jedis or ShardedJedis pool. getLock borrows a
 * resource and narrows it to the Jedis that holds the key. It runs the shared counter script by
 * its SHA and, while the count is not 1, sleeps and retries until the tries run out. The borrowed
 * resource is closed in every case. releaseLock deletes the key, so the next caller's increment
 * returns 1 again.
 */
package com.ixtavan.util.distributedlock.lock;

import com.ixtavan.util.distributedlock.constant.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.Pool;

/**
 * 基于Jedis实现的redis分布式锁
 */
public class JedisRedisLock extends RedisLockAdapter {

  private static final Logger logger = LoggerFactory.getLogger(JedisRedisLock.class);
  /**
   * Script SHA shared by all instances in the JVM. It stays empty until the first load and is
   * replaced whenever the script is reloaded.
   */
  private static String hash = null;
  private Pool pool;
  private String key;
  /**
   * Single-element KEYS list for evalsha, built once from key.
   */
  private List<String> keys;

  protected JedisRedisLock(Pool pool, String key) {
    this.keys = new ArrayList<String>(1);
    this.pool = pool;
    this.key = key;
    this.keys.add(key);
  }

  @Override
  public boolean getLock(int expireSec, int tryTimes, long wait, TimeUnit unit) {
    checkParam(expireSec, tryTimes, wait, unit);
    JedisCommands jedisCommands = getInstance(pool);
    boolean result = false;
    try {
      Jedis jedis = convert2Jedis(jedisCommands);
      // Any failure, including connection or script errors, is logged and reported as not
      // acquired.
      result = getLock(jedis, expireSec, tryTimes, wait, unit);
    } catch (Exception e) {
      logger.error("get lock error!", e);
    } finally {
      close(jedisCommands);
    }
    return result;
  }

  private boolean getLock(Jedis jedis, int expireSec, int tryTimes, long wait, TimeUnit unit) {
    List<String> args = new ArrayList<String>(1);
    args.add(String.valueOf(expireSec));
    boolean result = false;
    // 加载Lua script
    if (StringUtils.isEmpty(hash)) {
      initLua(jedis);
    }
    try {
      // The script returns 1 only to the caller whose INCR created the key, so only that caller
      // gets the lock. A second caller sees 2, and a third sees 3, until the key expires.
      result = ((Long) jedis.evalsha(hash, keys, args)).longValue() == 1L;
    } catch (JedisDataException e) {
      // Lua script loss?re-init
      logger.debug("lua script may be loss,re-init.....");
      // After a reload the script is not re-run here, so this attempt counts as failed and falls
      // through to retry.
      initLua(jedis);
      logger.debug("re-init lua script success ");
    }

    return result ? result : retry(jedis, expireSec, tryTimes, wait, unit);

  }

  private void initLua(Jedis jedis) {
    hash = jedis.scriptLoad(Constants.SCRIPT);
  }

  /**
   * Example: with tryTimes 2 and wait 100 MILLISECONDS, the script runs at most three times with
   * two 100 ms sleeps between runs. A wait of 2 SECONDS sleeps 2000 ms each time.
   */
  private boolean retry(Jedis jedis, int expireSec, int tryTimes, long wait, TimeUnit unit) {
    if (tryTimes > 0) {
      tryTimes--;
      try {
        Thread.sleep(TimeUnit.MILLISECONDS.equals(unit) ? wait : unit.toMillis(wait));
      } catch (InterruptedException e) {
        // Keeps the interrupt for the caller and gives up the remaining tries.
        Thread.currentThread().interrupt();
        return false;
      }
      return getLock(jedis, expireSec, tryTimes, wait, unit);
    } else {
      return false;
    }
  }

  @Override
  public boolean releaseLock() {
    JedisCommands jedisCommands = getInstance(pool);
    try {
      // True only when this call removed an existing key.
      return jedisCommands.del(key).longValue() == 1L;
    } finally {
      close(jedisCommands);
    }
  }

  private JedisCommands getInstance(Pool pool) {
    return (JedisCommands) pool.getResource();
  }

  private Jedis convert2Jedis(JedisCommands jedisCommands) {
    Jedis jedis = null;
    if (jedisCommands instanceof ShardedJedis) {
      // For a sharded pool the script must run on the shard that owns the key, the same node that
      // the delete goes to.
      jedis = ((ShardedJedis) jedisCommands).getShard(key);
    } else if (jedisCommands instanceof Jedis) {
      jedis = (Jedis) jedisCommands;
    }
    return jedis;
  }

  /**
   * Hands the borrowed resource back through its close method. An IOException is only logged.
   */
  private void close(Object instance) {
    try {
      ((Closeable) instance).close();
    } catch (IOException e) {
      logger.error("close instance error!");
    }
  }

}
