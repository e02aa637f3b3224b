/*
 * Declares an empty public class with no members.
 */
package com.fendenor.ciba.util;

public class CIBAUtil  {
}
