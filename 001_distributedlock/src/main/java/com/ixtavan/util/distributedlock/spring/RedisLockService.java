package com.ixtavan.util.distributedlock.spring;

/**
 * Declares no members, so a reference of this type exposes no operations.
 */
public interface RedisLockService {

}
