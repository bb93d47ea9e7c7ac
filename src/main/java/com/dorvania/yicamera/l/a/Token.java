/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.dorvania.yicamera.l.a;

public class Token {
}
