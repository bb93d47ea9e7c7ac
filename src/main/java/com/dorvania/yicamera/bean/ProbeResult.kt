/*
 * Immutable holder pairing a type and subtype with a code and description.
 */
package com.dorvania.yicamera.bean

class ProbeResult(
        val type: Int,
        val subType: Int,
        val code: Int,
        val desc: String)
