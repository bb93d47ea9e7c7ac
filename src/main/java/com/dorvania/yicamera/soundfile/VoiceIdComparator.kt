/*
 * Orders voices by ascending id, treating a null voice as id 0.
 */
package com.dorvania.yicamera.soundfile

import java.util.Comparator

class VoiceIdComparator : Comparator<Voice> {
    override fun compare(o1: Voice?, o2: Voice?): Int {
        return (o1?.id ?: 0L).compareTo(o2?.id ?: 0L)
    }
}
