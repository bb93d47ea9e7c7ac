package com.dorvania.yicamera.view.slidebar

/**
 * The sections of the index bar: the letters A to Z, then '#' for names that start with anything
 * else (the headers CountrySelectActivity puts in its list).
 */
class SectionScrollAdapter {

    class Section(private val title: String) {
        fun title(): String = title
    }

    private val sections: List<Section> = ('A'..'Z').map { Section(it.toString()) } + Section("#")

    fun sectionCount(): Int = sections.size

    fun sectionAt(position: Int): Section = sections[position]

    /** The position of the section with this title, or -1. */
    fun indexOfSection(title: String): Int = sections.indexOfFirst { it.title() == title }
}
