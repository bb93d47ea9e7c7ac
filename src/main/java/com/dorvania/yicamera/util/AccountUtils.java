package com.dorvania.yicamera.util;

/**
 * The account input checks under the name the login screens and UserApi import; they are
 * StringValidator's.
 */
public class AccountUtils extends StringValidator {
}
