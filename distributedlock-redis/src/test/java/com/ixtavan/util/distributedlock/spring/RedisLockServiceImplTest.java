/*
 * Tests RedisLockServiceImpl against a live Redis server through three back ends: a JedisPool, a
 * ShardedJedisPool and a Spring RedisTemplate. setUp opens a pool and one raw Jedis connection,
 * then deletes both test keys so that no lock is held when a test starts. The raw connection sits
 * outside the service and lets tests check TTLs and key existence, and flush the server's script
 * cache. The tests that pass zero as the third and fourth getLock arguments expect one immediate
 * attempt that simply fails when the key is taken.
 */
package com.ixtavan.util.distributedlock.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Pool;

/**
 * Runs against the Redis server on localhost:6379.
 */
public class RedisLockServiceImplTest {

  private static final String KEY = "dltest:a";
  private static final String OTHER_KEY = "dltest:b";
  private JedisPool pool;
  private Jedis jedis;

  @Before
  public void setUp() {
    // The raw connection is taken from the same pool the service uses, so the pool must stay open
    // until the connection is closed in tearDown.
    pool = new JedisPool(new JedisPoolConfig(), "localhost", 6379);
    jedis = pool.getResource();
    // Only the raw keys are deleted here; the RedisTemplate tests clear their own serialized key.
    jedis.del(KEY, OTHER_KEY);
  }

  @After
  public void tearDown() {
    jedis.close();
    pool.close();
  }

  @Test
  public void jedisPoolLockIsExclusivePerKeyExpiresAndReleasesOnce() {
    RedisLockService service = new RedisLockServiceImpl(pool);
    assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertFalse(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertTrue(service.getLock(OTHER_KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    // Redis reports TTL in whole seconds, so a lock taken with expiry 5 must show between 1 and 5.
    // This is why the expiry argument is read as seconds even though the unit passed is
    // MILLISECONDS.
    long ttl = jedis.ttl(KEY);
    assertTrue("ttl " + ttl, ttl > 0 && ttl <= 5);
    assertTrue(service.releaseLock(KEY));
    // A second release of the same key is expected to report false, not true.
    assertFalse(service.releaseLock(KEY));
    assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertTrue(service.releaseLock(KEY));
    assertTrue(service.releaseLock(OTHER_KEY));
  }

  @Test
  public void expiryLetsAWaitingCallerIn() {
    RedisLockService service = new RedisLockServiceImpl(pool);
    // This lock expires after about one second, and the waiting call below can only get in once it
    // lapses.
    assertTrue(service.getLock(KEY, 1, 0, 0, TimeUnit.MILLISECONDS));
    long start = System.currentTimeMillis();
    assertTrue(service.getLock(KEY, 5, 30, 100, TimeUnit.MILLISECONDS));
    // The test passes only if the call really waited, at least 500 ms, before the expired lock let
    // it in.
    assertTrue(System.currentTimeMillis() - start >= 500);
    assertTrue(service.releaseLock(KEY));
  }

  @Test
  public void lostScriptOnJedisPathCostsOneTryAndIsLoadedAgain() {
    RedisLockService service = new RedisLockServiceImpl(pool);
    assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertTrue(service.releaseLock(KEY));
    // Removes the cached lock script from the server, so the service's next call finds it missing.
    jedis.scriptFlush();
    // With no retries, the attempt that discovers the missing script fails, and it leaves no key
    // behind.
    assertFalse(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertFalse(jedis.exists(KEY));
    assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
    assertTrue(service.releaseLock(KEY));
  }

  @Test
  public void shardedPoolLocksOnTheShardThatOwnsTheKey() {
    // Both shards point at the same server but at databases 1 and 2, so neither touches database
    // 0, where the raw connection works.
    ShardedJedisPool sharded = new ShardedJedisPool(new JedisPoolConfig(),
        Arrays.asList(new JedisShardInfo("redis://localhost:6379/1"),
                      new JedisShardInfo("redis://localhost:6379/2")));
    try (ShardedJedis shards = sharded.getResource()) {
      // getShard applies the same key hashing the pool uses, which gives the connection the
      // service's lock should land on.
      Jedis owner = shards.getShard(KEY);
      owner.del(KEY);
      RedisLockService service = new RedisLockServiceImpl(sharded);
      assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
      assertFalse(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
      assertTrue(owner.exists(KEY));
      // The key must not exist in database 0, which shows the lock went to the owning shard.
      assertFalse(jedis.exists(KEY));
      assertTrue(service.releaseLock(KEY));
      assertFalse(service.releaseLock(KEY));
    } finally {
      sharded.close();
    }
  }

  @Test
  public void redisTemplateLocksTheSerializedKey() {
    JedisConnectionFactory factory = newFactory();
    try {
      RedisTemplate<Object, Object> template = newTemplate(factory);
      // RedisTemplate's default JDK serializer stores a different byte key than "dltest:a", so the
      // setUp delete does not clear it and this one is needed.
      template.delete(KEY);
      RedisLockService service = new RedisLockServiceImpl(template);
      assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
      assertFalse(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
      // hasKey serializes the key the same way, so this confirms the lock was written under the
      // serialized key.
      assertTrue(template.hasKey(KEY));
      assertTrue(service.releaseLock(KEY));
      assertFalse(service.releaseLock(KEY));
    } finally {
      factory.destroy();
    }
  }

  @Test
  public void redisTemplateLoadsALostScriptAgain() {
    JedisConnectionFactory factory = newFactory();
    try {
      RedisLockService service = new RedisLockServiceImpl(newTemplate(factory));
      assertTrue(service.getLock(KEY, 5, 0, 0, TimeUnit.MILLISECONDS));
      assertTrue(service.releaseLock(KEY));
      jedis.scriptFlush();
      // Unlike the Jedis test, this call gets one retry 10 ms apart after the flush, and it is
      // expected to succeed.
      assertTrue(service.getLock(KEY, 5, 1, 10, TimeUnit.MILLISECONDS));
      assertTrue(service.releaseLock(KEY));
    } finally {
      factory.destroy();
    }
  }

  private static JedisConnectionFactory newFactory() {
    JedisConnectionFactory factory =
        new JedisConnectionFactory(new RedisStandaloneConfiguration("localhost", 6379));
    // Outside a Spring container nothing calls afterPropertiesSet, so it is called here to
    // initialize the factory before use.
    factory.afterPropertiesSet();
    return factory;
  }

  private static RedisTemplate<Object, Object> newTemplate(JedisConnectionFactory factory) {
    RedisTemplate<Object, Object> template = new RedisTemplate<Object, Object>();
    template.setConnectionFactory(factory);
    template.afterPropertiesSet();
    return template;
  }

  @Test
  public void badArgumentsAreRefused() {
    RedisLockService service = new RedisLockServiceImpl(pool);
    // Each row is {expiry, third, fourth} argument: a zero expiry, a negative fourth argument and
    // a negative third argument, and each must throw IllegalArgumentException.
    int[][] cases = { { 0, 0, 0 }, { 5, 0, -1 }, { 5, -1, 0 } };
    for (int[] c : cases) {
      try {
        service.getLock(KEY, c[0], c[1], c[2], TimeUnit.MILLISECONDS);
        fail("accepted " + Arrays.toString(c));
      } catch (IllegalArgumentException expected) {
      }
    }
    try {
      // The cast picks the Pool constructor; a bare null would match both overloads and not
      // compile.
      new RedisLockServiceImpl((Pool) null);
      fail();
    } catch (NullPointerException e) {
      assertEquals("Redis connection pool can not be null! You must config JedisPool or "
                   + "ShardedJedisPool in spring framework!", e.getMessage());
    }
    try {
      new RedisLockServiceImpl((RedisTemplate) null);
      fail();
    } catch (NullPointerException e) {
      assertTrue(e.getMessage().startsWith("RedisTemplate connection pool can not be null!"));
    }
  }
}
