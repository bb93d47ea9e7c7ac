/*
 * Shows the country list grouped under letter headers and closes once the user picks a country.
 * loadCountries copies RegionManager's countries and sorts them by Chinese collation or by English
 * name, depending on the device locale. It then builds the mixed items list of Char headers and
 * LocaleInfo rows that CountryAdapter renders. The bubbleScroller side bar and the RecyclerView
 * scroll listener keep each other in step through section titles, and ignoreScroll suppresses the
 * echo of a jump that the bar itself started.
 */
package com.dorvania.yicamera.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.bean.gson.LocaleInfo
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.view.DividerDecoration
import com.dorvania.yicamera.view.slidebar.SectionScrollAdapter
import com.dorvania.yicamera.view.slidebar.SectionScrollListener
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.SimpleBarRootActivity
import kotlinx.android.synthetic.main.activity_select_country.*
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import java.text.Collator
import java.util.Locale

class CountrySelectActivity : SimpleBarRootActivity(), BaseAdapter2.OnItemClickListener {
    companion object {
        /**
         * View type for LocaleInfo rows in items; TYPE_SECTION marks the Char header entries.
         */
        val TYPE_COUNTRY = 1
        val TYPE_SECTION = 2

        val SORT_CHINESE = 0
        private const val SORT_ENGLISH = 1
    }

    /**
     * Device locale, read in loadCountries, which decides sortMode.
     */
    private lateinit var locale: Locale
    /**
     * Sorted list mixing Char section headers and LocaleInfo countries, where each header comes
     * right before the countries that share its letter; the adapter, the scroll listener and the
     * section handler all index into it.
     */
    private val items = mutableListOf<Any>()
    private var sectionScrollAdapter = SectionScrollAdapter()
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set after a scroll that the side bar requested, so the next onScrolled call returns early
     * instead of recomputing the section.
     */
    private var ignoreScroll = false
    /**
     * Index in items of the country matching RegionManager's current locale; the adapter
     * highlights it and loadCountries scrolls to it. It stays 0 if no country matches.
     */
    private var currentPosition = 0
    private var adapter = CountryAdapter(R.layout.item_country)
    private val countries = mutableListOf<LocaleInfo>()
    private var sortMode = SORT_CHINESE
    private val scrollListener = SectionScrollHandler()

    /**
     * Rebuilds items from RegionManager.countries and must run after linearLayoutManager is
     * assigned, because it scrolls at the end.
     */
    private fun loadCountries() {
        countries.clear()
        countries.addAll(RegionManager.countries)
        val pinyin = HanyuPinyinOutputFormat()
        pinyin.caseType = HanyuPinyinCaseType.UPPERCASE
        pinyin.toneType = HanyuPinyinToneType.WITHOUT_TONE
        locale = resources.configuration.locale
        // Only language zh with country CN uses Chinese names and pinyin headers; every other
        // locale, including other Chinese regions, falls back to English names.
        if (locale.country == "CN" && locale.language == Locale("zh").language) {
            sortMode = SORT_CHINESE
            countries.sortWith(Comparator { o1, o2 -> compareChinese(o1, o2) })
        } else {
            sortMode = SORT_ENGLISH
            countries.sortWith(Comparator { o1, o2 -> compareEnglish(o1, o2) })
        }
        items.clear()
        try {
            val currentLocale = RegionManager.getCurrentLocale()
            var pre: Char? = null
            countries.forEach { localeInfo ->
                val code = when (sortMode) {
                    SORT_ENGLISH -> {
                        localeInfo.english.toUpperCase()[0]
                    }
                    else -> {
                        val strings = PinyinHelper.toHanyuPinyinStringArray(localeInfo.chinese[0], pinyin)
                        if (strings.isNullOrEmpty()) '#' else strings?.get(0)?.get(0)
                    }
                }
                // Adds a header whenever the letter changes; since countries are sorted, Albania,
                // Algeria, Belgium gives items A, Albania, Algeria, B, Belgium.
                if (pre == null || pre != code) {
                    pre = code
                    items.add(pre!!)
                }
                items.add(localeInfo)
                if (localeInfo.code == currentLocale.code) {
                    currentPosition = items.size - 1
                    // Moves the side bar to the section holding the current country, looked up by
                    // the header's text.
                    bubbleScroller.setCurrentSection(sectionScrollAdapter.indexOfSection(pre.toString()))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Refreshes the list and puts the current country's row at the top.
        adapter.notifyDataSetChanged()
        linearLayoutManager.scrollToPositionWithOffset(currentPosition, 0)
    }

    /**
     * The Chinese Collator orders by the Chinese names, while English names compare in plain
     * String order, which is case sensitive.
     */
    private fun compareChinese(o1: LocaleInfo, o2: LocaleInfo): Int = Collator.getInstance(Locale.CHINESE).compare(o1.chinese, o2.chinese)
    private fun compareEnglish(o1: LocaleInfo, o2: LocaleInfo): Int = o1.english.compareTo(o2.english)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country)

        setTitle(getString(R.string.choose_location))
        linearLayoutManager = LinearLayoutManager(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(DividerDecoration(ScreenUtils.dpToPx(0.5f), resources.getColor(R.color.line_color)))

        // Replaces the instance created at field init before it is handed to bubbleScroller, so
        // the bar and the handlers all use this one.
        sectionScrollAdapter = SectionScrollAdapter()
        bubbleScroller.setScrollerListener(scrollListener)
        bubbleScroller.setSectionScrollAdapter(sectionScrollAdapter)

        adapter.setItemClickListener(this@CountrySelectActivity)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Skips exactly one callback after a side-bar jump so the chosen section is kept.
                if (ignoreScroll) {
                    ignoreScroll = false
                    return
                }
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                // Once the last completely visible position reaches the last index, the section comes from the last header in the
                // list. Otherwise the section changes only when the first visible item is itself a
                // header.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == items.size - 1) {
                    startFrom@ for (i in items.size - 1 downTo 0) {
                        if (items[i] is Char) {
                            bubbleScroller.setCurrentSection(sectionScrollAdapter.indexOfSection(items[i].toString()))
                            break@startFrom
                        }
                    }
                } else {
                    // A country row at the top leaves the current section unchanged.
                    val item = items[firstVisibleItemPosition]
                    if (item is Char) {
                        val pos = sectionScrollAdapter.indexOfSection(item.toString())
                        bubbleScroller.setCurrentSection(pos)
                    }
                }
            }
        })
        // Starts on the first section; loadCountries may then move it to the current country's
        // section.
        bubbleScroller.setCurrentSection(0)
        loadCountries()
    }

    override fun onItemClick(view: View?, position: Int) {
        // Header rows cannot be selected.
        if (adapter.getItemViewType(position) == TYPE_SECTION) return
        val country = items[position] as LocaleInfo
        val intent = Intent()
        // Stores the choice in RegionManager and returns RESULT_OK with an intent that carries no
        // extras.
        RegionManager.changeCountry(country)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Renders items with two view types: headers use item_country_section, and countries use the
     * layout passed to the constructor.
     */
    inner class CountryAdapter(layout: Int) : BaseAdapter2(layout) {
        override fun getItemViewType(position: Int): Int {
            return if (items[position] is LocaleInfo) TYPE_COUNTRY else TYPE_SECTION
        }

        override fun onBindViewData(holder: CommonViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_SECTION) {
                holder.getTextView(R.id.tvCountrySection).setText((items[position] as Char).toString())
            } else {
                val country: LocaleInfo = items[position] as LocaleInfo
                val tvCountry = holder.getTextView(R.id.tvCountry)
                // Shows the name in the language used for sorting, so rows match their header
                // letters.
                if (sortMode == SORT_CHINESE) {
                    tvCountry.text = country.chinese
                } else {
                    tvCountry.text = country.english
                }
                // Highlights the current country's row and resets the colour on rows that are
                // reused.
                if (currentPosition == position) {
                    tvCountry.setTextColor(resources.getColor(R.color.green100))
                } else {
                    tvCountry.setTextColor(resources.getColor(R.color.color_country))
                }
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_SECTION) {
                val view = LayoutInflater.from(baseContext).inflate(R.layout.item_country_section, parent, false)
                return CommonViewHolder(view)
            }
            return super.onCreateViewHolder(parent, viewType)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Maps a side-bar section to the first header in items whose char equals the first character
     * of the section title, then jumps there.
     */
    inner class SectionScrollHandler : SectionScrollListener {
        override fun onSectionSelected(position: Int) {
            val char = sectionScrollAdapter.sectionAt(position).title()[0]
            var idx = -1
            for ((index, any) in items.withIndex()) {
                try {
                    // Casting a LocaleInfo entry throws, and the catch absorbs it, so only Char
                    // headers are compared.
                    if (char == any as Char) {
                        idx = index
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (idx >= 0) {
                linearLayoutManager.scrollToPositionWithOffset(idx, 0)
                // Marks the jump so that the resulting onScrolled call does not override the
                // section.
                ignoreScroll = true
            }
        }

        /**
         * Same lookup and jump as onSectionSelected, run while the bar is dragged; ratio is
         * unused.
         */
        override fun onSectionScrolled(ratio: Float, position: Int) {
            val char = sectionScrollAdapter.sectionAt(position).title()[0]
            var idx = -1
            for ((index, any) in items.withIndex()) {
                try {
                    if (char == any as Char) {
                        idx = index
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (idx >= 0) {
                linearLayoutManager.scrollToPositionWithOffset(idx, 0)
                ignoreScroll = true
            }
        }
    }
}
