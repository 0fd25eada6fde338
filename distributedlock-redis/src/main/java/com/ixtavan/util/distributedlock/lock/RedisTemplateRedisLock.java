/*
 * Implements the same counter-script lock over a RedisTemplate's connection factory. getLock takes
 * a connection and evaluates the script by SHA on the serialized key. It sleeps and retries until
 * the count is 1 or the tries run out, and releases the connection in finally. The SHA is static
 * and loaded lazily, so every instance of this class shares it. releaseLock deletes the serialized
 * key on a fresh connection.
 */
package com.ixtavan.util.distributedlock.lock;

import com.ixtavan.util.distributedlock.constant.Constants;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.util.StringUtils;

/**
 * 基于spring提供的redisTemplate实现分布式锁
 */
public class RedisTemplateRedisLock extends RedisLockAdapter {

  private static final Logger logger = LoggerFactory.getLogger(RedisTemplateRedisLock.class);
  private static String hash = null;
  private RedisTemplate redisTemplate;
  /**
   * Key bytes made once with the template's key serializer, so the script and the delete address
   * the same key the template itself would write.
   */
  private byte[] binaryKey;
  private String key;

  protected RedisTemplateRedisLock(RedisTemplate redisTemplate, String key) {
    this.redisTemplate = redisTemplate;
    binaryKey = redisTemplate.getKeySerializer().serialize(key);
    this.key = key;
  }

  @Override
  public boolean getLock(int expireSec, int tryTimes, long wait, TimeUnit unit) {
    checkParam(expireSec, tryTimes, wait, unit);
    RedisConnection connection = RedisConnectionUtils.getConnection(redisTemplate
                                                                        .getConnectionFactory());
    try {
      return getLock(connection, expireSec, tryTimes, wait, unit);
    } catch (SerializationException e) {
      // Serialization failures are reported as not acquired rather than thrown.
      logger.error("serialize key error!");
      return false;
    } finally {
      // Runs on every path so the connection goes back to the factory.
      RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
    }
  }

  /**
   * Same countdown as the Jedis version: with tryTimes 1 and wait 50 MILLISECONDS, one extra run
   * follows a 50 ms sleep.
   */
  private boolean retry(RedisConnection connection, int expireSec, int tryTimes, long wait,
                        TimeUnit unit) {
    if (tryTimes > 0) {
      tryTimes--;
      try {
        Thread.sleep(TimeUnit.MILLISECONDS.equals(unit) ? wait : unit.toMillis(wait));
      } catch (InterruptedException e) {
        // Keeps the interrupt for the caller and gives up the remaining tries.
        Thread.currentThread().interrupt();
        return false;
      }
      return getLock(connection, expireSec, tryTimes, wait, unit);
    } else {
      return false;
    }
  }

  private boolean getLock(RedisConnection connection, int expireSec, int tryTimes, long wait,
                          TimeUnit unit) {
    boolean result = false;
    if (StringUtils.isEmpty(hash)) {
      initLua(connection);
    }
    try {
      // The array holds NO_OF_KEYS keys first and then the arguments, so binaryKey becomes KEYS[1]
      // and the expiry digits become ARGV[1].
      Long times = connection.evalSha(hash, ReturnType.INTEGER, NO_OF_KEYS,
          new byte[][] { binaryKey, String.valueOf(expireSec).getBytes() });
      // 1 means this call created the key and holds the lock until expireSec runs out.
      result = times.longValue() == 1L;
    } catch (InvalidDataAccessApiUsageException e) {
      logger.debug("lua script may be loss,re-init.....");
      // The reloaded script is not re-run here, so the attempt falls through to retry.
      initLua(connection);
      logger.debug("re-init lua script success ");
    }
    return result ? result : retry(connection, expireSec, tryTimes, wait, unit);
  }

  /**
   * Number of leading entries in the evalSha array that Redis treats as keys.
   */
  private static final int NO_OF_KEYS = 1;

  private void initLua(RedisConnection connection) {
    hash = connection.scriptLoad(Constants.SCRIPT.getBytes());
  }

  @Override
  public boolean releaseLock() {
    RedisConnection connection = null;
    try {
      connection = RedisConnectionUtils.getConnection(redisTemplate.getConnectionFactory());
      // True only when the key existed and this call removed it.
      return connection.del(binaryKey).longValue() == 1L;
    } finally {
      RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
    }
  }
}
