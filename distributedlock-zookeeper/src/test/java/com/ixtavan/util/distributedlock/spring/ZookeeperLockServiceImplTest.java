/*
 * Tests ZookeeperLockServiceImpl against a live ZooKeeper server: two handles on the same path
 * contend for a reentrant lock, a single handle is refused a second hold on a non-reentrant lock,
 * and bad arguments are refused. Each test closes every lock handle it opens in a finally block.
 */
package com.ixtavan.util.distributedlock.spring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.util.distributedlock.lock.ZookeeperLock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
* Runs against the ZooKeeper server on localhost:2181.
*/
public class ZookeeperLockServiceImplTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own service.
	 */
	private final ZookeeperLockService service = new ZookeeperLockServiceImpl("localhost:2181");

	@Test
	public void reentrantLockLetsItsHolderInAgainAndOthersAfterAllReleases() {
		ZookeeperLock holder = service.getReEnterLock(5000, "/dltest/reenter");
		// A separate handle on the same path acts as a second client contending with holder.
		ZookeeperLock other = service.getReEnterLock(5000, "/dltest/reenter");
		try {
			assertTrue(holder.getLock(1, TimeUnit.SECONDS));
			assertTrue(holder.getLock(1, TimeUnit.SECONDS));
			assertFalse(other.getLock(100, TimeUnit.MILLISECONDS));
			// A zero wait with a null unit is expected to answer at once instead of blocking.
			assertFalse(other.getLock(0, null));
			// Releasing a lock the handle does not hold is expected to report false.
			assertFalse(other.releaseLock());
			assertTrue(holder.releaseLock());
			// The holder acquired twice, so after one release it still holds the lock and other
			// stays out.
			assertFalse(other.getLock(100, TimeUnit.MILLISECONDS));
			assertTrue(holder.releaseLock());
			assertTrue(other.getLock(0, null));
			assertTrue(other.releaseLock());
		} finally {
			holder.close();
			other.close();
		}
	}

	@Test
	public void nonReentrantLockRefusesItsOwnHolder() {
		ZookeeperLock lock = service.getNonReEnterLock(5000, "/dltest/nonreenter");
		try {
			assertTrue(lock.getLock(1, TimeUnit.SECONDS));
			// A second acquire by the same handle must fail even though that handle already holds
			// the lock.
			assertFalse(lock.getLock(200, TimeUnit.MILLISECONDS));
			assertTrue(lock.releaseLock());
			assertFalse(lock.releaseLock());
		} finally {
			lock.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void emptyAddressIsRefused() {
		new ZookeeperLockServiceImpl("");
	}

	@Test(expected = IllegalArgumentException.class)
	public void reentrantLockRefusesSessionTimeoutOfZero() {
		service.getReEnterLock(0, "/dltest/reenter");
	}

	@Test(expected = IllegalArgumentException.class)
	public void nonReentrantLockRefusesSessionTimeoutOfZero() {
		service.getNonReEnterLock(0, "/dltest/nonreenter");
	}
}
