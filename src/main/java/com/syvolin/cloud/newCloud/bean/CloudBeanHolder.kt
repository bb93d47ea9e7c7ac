/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.syvolin.cloud.newCloud.bean

class CloudBeanHolder
