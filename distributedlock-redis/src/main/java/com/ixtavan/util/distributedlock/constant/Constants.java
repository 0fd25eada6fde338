/*
 * Holds the Lua script that both lock classes run. It increments KEYS[1], sets an expiry of
 * ARGV[1] seconds on the first increment and returns the count.
 */
package com.ixtavan.util.distributedlock.constant;

public class Constants {

  public static final String SCRIPT = "local times = redis.call('incr',KEYS[1])\n" +
                                      "\n" +
                                      "if times == 1 then\n" +
                                      "    redis.call('expire',KEYS[1], ARGV[1])\n" +
                                      "end\n" +
                                      "return times";

}
