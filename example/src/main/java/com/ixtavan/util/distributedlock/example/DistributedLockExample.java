/*
 * Command-line demo that takes and releases locks, first through the Redis service on a JedisPool
 * and then through a reentrant and a non-reentrant ZooKeeper lock, printing each call and its
 * boolean result. The Redis pool is closed before the ZooKeeper part begins, and each ZooKeeper
 * lock is closed after its releases.
 */
package com.ixtavan.util.distributedlock.example;

import com.ixtavan.util.distributedlock.lock.ZookeeperLock;
import com.ixtavan.util.distributedlock.spring.RedisLockService;
import com.ixtavan.util.distributedlock.spring.RedisLockServiceImpl;
import com.ixtavan.util.distributedlock.spring.ZookeeperLockService;
import com.ixtavan.util.distributedlock.spring.ZookeeperLockServiceImpl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import redis.clients.jedis.JedisPool;

/**
 * Locks and releases through the Redis service and both ZooKeeper locks, printing each result.
 * Arguments: the Redis host:port and the ZooKeeper address, by default localhost:6379 and
 * localhost:2181.
 */
public class DistributedLockExample {

  public static void main(String[] args) {
    // The first argument must hold a host and a port separated by a colon; without the colon,
    // redis[1] does not exist and parsing the port fails.
    String[] redis = (args.length > 0 ? args[0] : "localhost:6379").split(":");
    String zookeeper = args.length > 1 ? args[1] : "localhost:2181";

    JedisPool pool = new JedisPool(redis[0], Integer.parseInt(redis[1]));
    RedisLockService redisLocks = new RedisLockServiceImpl(pool);
    // The expiry is 10 and there are no retries, so each getLock makes a single attempt.
    show("redis getLock(example:a)", redisLocks.getLock("example:a", 10, 0, 0, MILLISECONDS));
    show("redis getLock(example:b)", redisLocks.getLock("example:b", 10, 0, 0, MILLISECONDS));
    // example:a is still held, so this shows what a second attempt on a held key returns.
    show("redis getLock(example:a) again", redisLocks.getLock("example:a", 10, 0, 0, MILLISECONDS));
    show("redis releaseLock(example:a)", redisLocks.releaseLock("example:a"));
    show("redis releaseLock(example:b)", redisLocks.releaseLock("example:b"));
    pool.close();

    ZookeeperLockService zookeeperLocks = new ZookeeperLockServiceImpl(zookeeper);
    ZookeeperLock reEnterLock = zookeeperLocks.getReEnterLock(5000, "/example/reenter");
    show("zookeeper reentrant getLock", reEnterLock.getLock(1, SECONDS));
    // The same handle asks again to show reentry; the holder then has to release once for each
    // acquisition.
    show("zookeeper reentrant getLock again", reEnterLock.getLock(1, SECONDS));
    show("zookeeper reentrant releaseLock", reEnterLock.releaseLock());
    // The second release matches the second acquisition, which frees the lock fully.
    show("zookeeper reentrant releaseLock", reEnterLock.releaseLock());
    reEnterLock.close();

    ZookeeperLock nonReEnterLock = zookeeperLocks.getNonReEnterLock(5000, "/example/nonreenter");
    show("zookeeper non-reentrant getLock", nonReEnterLock.getLock(1, SECONDS));
    // A second attempt by the holder of a non-reentrant lock, given 200 ms to succeed.
    show("zookeeper non-reentrant getLock again", nonReEnterLock.getLock(200, MILLISECONDS));
    show("zookeeper non-reentrant releaseLock", nonReEnterLock.releaseLock());
    nonReEnterLock.close();
  }

  /**
   * Prints one line per call in the form "call -> result".
   */
  private static void show(String call, boolean result) {
    System.out.println(call + " -> " + result);
  }
}
