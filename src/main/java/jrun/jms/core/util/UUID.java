/*
 * Each call returns a new random type-4 UUID string.
 */
package jrun.jms.core.util;

public class UUID {

  public static String next() {
    return java.util.UUID.randomUUID().toString();
  }
}
