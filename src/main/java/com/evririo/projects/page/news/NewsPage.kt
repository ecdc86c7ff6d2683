/*
 * Builds the news screen: a collapsing header with an image carousel, a category spinner, and a
 * recycler of news grouped by category, all fed from the page's JSON data and the current
 * division's content. onViewCreated wires the adapter, decorations, carousel, spinner and refresh
 * layout, then fills them once through updateData. The list and the spinner stay in step both
 * ways: scrolling the list updates the spinner through updateVisibleCategory, and picking in the
 * spinner scrolls the list through scrollToHeader. That second path runs only while
 * spinnerListener is attached, so the two never trigger each other in a loop. onShow and onHide
 * start and stop carousel auto-paging, and they rely on onViewCreated having already created
 * headerAdapter.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView

import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.put
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.gallery.GalleryItem
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.page_news.*

class NewsPage : BasePage() {
    // Assigned in setupHeaderCarousel; onShow reads realItemCount, so it must not run before
    // onViewCreated.
    private lateinit var headerAdapter: CarouselAdapter
    // One shared decoration whose insetBottom updateRecyclerInset changes in place, followed by
    // invalidateItemDecorations.
    private val recyclerInset = InsetDecoration()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup adapter
        adapter = NewsPageAdapter()
        news_recycler.adapter = adapter
        news_recycler.layoutManager = LinearLayoutManager(context)
        adapter.onItemClickListener = { _, item ->
            PageFactory.createContentPage(requireContext(), item)?.let { page ->
                baseActivity?.showPage(page)
            }
        }
        // Builds arguments carrying this page's content_id (0 when absent) and the chosen category
        // id for the new NewsListPage.
        adapter.onReadMoreClickListener = { category ->
            val page = NewsListPage()
            val args = page.createArguments()
            args.put("content_id", arguments?.getInt("content_id") ?: 0)
            args.put("category_id", category.id)
            baseActivity?.showPage(page)
        }
        setupRecycler()
        setupHeaderCarousel()
        setupCategorySpinner()

        setupRefreshLayout(news_refresh)

        updateData()

        news_appbar_layout.addOnOffsetChangedListener(
            object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
                    // The offset runs from 0 down to -height as the bar collapses, so the logo
                    // fades out; with height 400 and offset -100, alpha = 1 - 100/400 = 0.75.
                    val alpha = 1f - -offset / appBarLayout.height.toFloat()
                    news_header_logo.alpha = alpha
                }
            }
        )
    }

    override fun onShow() {
        super.onShow()
        // Auto-paging every 5000 ms starts only when the carousel holds more than one real item.
        if (headerAdapter.realItemCount > 1)
            news_header_pager.startAutoPaging(5000)

        setupNotificationBanner()
    }

    override fun onHide() {
        super.onHide()
        news_header_pager.stopAutoPaging()
    }

    private fun setupRecycler() {
        news_recycler.addItemDecoration(CategorySpacingDecoration(NewsHeaderViewHolder::class.java))
        news_recycler.addItemDecoration(recyclerInset)
        news_recycler.addItemDecoration(StickyItemDecoration(requireContext()))
        news_recycler.addItemDecoration(NewsDividerDecoration(ContextCompat.getColor(requireContext(), R.color.content_divider), dp(1f)))
        // updateRecyclerInset needs measured heights, so if the list is not laid out yet it waits
        // for the first global layout; the listener then removes itself so it runs only once.
        if (ViewCompat.isLaidOut(news_recycler))
            updateRecyclerInset()
        else news_recycler.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    news_recycler.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateRecyclerInset()
                }
            }
        )
        // Every scroll step re-derives which category is at the top so the spinner follows the
        // list.
        news_recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateVisibleCategory()
            }
        })
    }

    private fun setupHeaderCarousel() {
        // Each background object becomes a gallery item from its optional "file" and its required
        // "name".
        val backgrounds = Divisions.currentContent.backgrounds.objects().map {
            GalleryItem(it.optString("file"), it.getString("name"))
        }
        headerAdapter = CarouselAdapter(backgrounds)
        news_header_pager.adapter = headerAdapter
        news_header_pager.currentItem = headerAdapter.startPosition
        news_header_pager.offscreenPageLimit = 2
        news_header_pager_indicator.attachToViewPager(news_header_pager)

        // Setup header double tap
        val detector = GestureDetector(
            news_header_pager.context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(event: MotionEvent): Boolean {
                    val page = GalleryPage()
                    val args = page.createArguments()
                    args.putString("images", Divisions.currentContent.backgrounds.toString())
                    // The pager position is converted with getRealPosition before it is passed as
                    // the gallery's start index.
                    args.putInt("startIndex", headerAdapter.getRealPosition(news_header_pager.currentItem))
                    baseActivity?.showPage(page)
                    return true
                }
            }
        )
        news_header_pager.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // A double tap is consumed by the detector; any other event falls through to
                    // the pager's own touch handling so swiping still works.
                    if (!detector.onTouchEvent(event)) return v.onTouchEvent(event)
                    return true
                }
            }
        )
    }

    private fun setupCategorySpinner() {
        // Kept in a field so updateVisibleCategory can detach it and later reattach it.
        spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateVisibleCategory()
                val item = parent.adapter.getItem(position) as NewsEntry.Category

                scrollToHeader(item)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        news_selector.onItemSelectedListener = spinnerListener
        news_selector.background = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            news_selector.setPopupHorizontalMargin(dp(8))
    }

    private fun setupNotificationBanner() {
        news_notification_toggle.visibility = View.GONE
    }

    // The swipe-to-refresh gesture is blocked while the app bar is even partly collapsed or while
    // the carousel is not idle, so dragging the header or swiping pages does not start a refresh.
    override fun setupRefreshLayout(view: SwipeRefreshLayout) {
        super.setupRefreshLayout(view)
        // Locals captured by the listeners below and read by the scroll-up callback.
        var appBarCollapsed = false
        var carouselState = ViewPager.SCROLL_STATE_IDLE

        news_refresh.setOnChildScrollUpCallback { parent, child ->
            appBarCollapsed || carouselState != ViewPager.SCROLL_STATE_IDLE
        }
        news_appbar_layout.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                appBarCollapsed = verticalOffset != 0
            }
        )
        news_header_pager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {}
                override fun onPageScrollStateChanged(state: Int) {
                    carouselState = state
                }
            }
        )
    }

    private fun updateData() {
        adapter.setData(getNewsItems())
        news_header_title.text = Divisions.currentMeta.optString("name")

        // Spinner entries follow the adapter's category keys in order, which is the order
        // updateVisibleCategory relies on when it maps a category to an index.
        news_selector.adapter = CategorySpinnerAdapter(adapter.categories.keys.toList())
        // With no categories the selector is given zero height and hidden, so it takes no space in
        // the header.
        news_selector_layout.layoutParams.height = if (adapter.hasCategories())
            resources.getDimensionPixelSize(R.dimen.news_selector_height)
        else
            0
        news_selector_layout.visibility = if (adapter.hasCategories()) View.VISIBLE else View.GONE
    }

    // Pads the bottom of the list so the last category section can scroll up to the top even when
    // it is shorter than the view.
    private fun updateRecyclerInset() {
        if (!adapter.hasCategories()) {
            recyclerInset.insetBottom = 0
            news_recycler.invalidateItemDecorations()
            return
        }

        val newsHeight = resources.getDimensionPixelSize(R.dimen.news_item_height)
        val headerHeight = resources.getDimensionPixelSize(R.dimen.news_category_header_height)
        val readMoreHeight = resources.getDimensionPixelSize(R.dimen.news_read_more_height)

        // The tail is measured from the last category header to the end of the list, using fixed
        // per-type dimension heights rather than measured views.
        val last = adapter.flatData.indexOfLast { it is NewsEntry.Category }
        // When the last category sits at index 0 or none is found, insetBottom keeps its previous
        // value.
        if (last > 0) {
            val rest = adapter.flatData.subList(last, adapter.flatData.size)

            val restHeight = rest
                .map {
                    when (it) {
                        is NewsEntry.Category -> headerHeight
                        is NewsEntry.NewsItem -> newsHeight
                        is NewsEntry.ReadMore -> readMoreHeight
                    }
                }
                .sum()

            val availableHeight = news_coordinator.height - news_recycler.paddingTop - news_recycler.paddingBottom
            // Example: available 1000 px, tail = header 48 + three items of 100 + read-more 40 =
            // 388, so the inset is 612; a tail taller than the space gives 0.
            val inset = availableHeight - restHeight
            recyclerInset.insetBottom = Math.max(0, inset)
        }
        news_recycler.invalidateItemDecorations()
    }

    override fun applyWindowInsets(insets: Rect) {
        news_recycler.setPadding(insets.left, 0, insets.right, insets.bottom)
        // Clipping to padding is switched off when there are no insets, so items can draw into the
        // padding area.
        news_recycler.clipToPadding = !insets.isEmpty
        // The top inset pads the whole page root, while the sides and bottom pad only the
        // recycler.
        view?.setPadding(0, insets.top, 0, 0)
    }

    override fun setupToolbarMenu(menu: Menu) {
        val menuSearch = menu.findItem(R.id.menu_search)
        // The search item is wired only when it exists and is not already expanded; the search
        // page gets this page's own arguments.
        if (menuSearch != null && !menuSearch.isActionViewExpanded) {
            menuSearch.isVisible = true
            menuSearch.setOnMenuItemClickListener {
                val page = NewsSearchPage().apply {
                    arguments = this@NewsPage.arguments
                }
                baseActivity?.showPage(page)
                true
            }
        }
    }

    private fun getNewsItems(): List<KJsonObject> {
        // Entries whose "archive" field equals "Yes" are left out; missing or other values are
        // kept.
        return data.getArray("data").objects().filterNot { it.optString("archive") == "Yes" }
    }

    private fun scrollToHeader(category: NewsEntry.Category) {
        // A position of 0 or below (first entry or not found) takes the else branch, which scrolls
        // to the top and expands the app bar.
        val position = adapter.getAdapterPosition(category)

        if (position > 0) {
            val scroller = object : LinearSmoothScroller(context) {
                override fun getVerticalSnapPreference() = SNAP_TO_START
                // The distance returned scrolls until the target view's bottom edge meets the
                // list's top edge, instead of aligning its top.
                override fun calculateDyToMakeVisible(view: View, snapPreference: Int) =
                    -view.bottom
            }
            scroller.targetPosition = position
            news_recycler.layoutManager?.startSmoothScroll(scroller)
            // The app bar is collapsed with no animation, so the header height does not change
            // while the smooth scroll runs.
            news_appbar_layout.setExpanded(false, false)
        } else {
            news_recycler.smoothScrollToPosition(0)
            news_appbar_layout.setExpanded(true)
        }
    }

    /**
     * Updates spinner selection without triggering its listener.
     */
    private fun updateVisibleCategory() {
        val firstChild = news_recycler.getChildAt(0)
        val firstVisibleIndex = news_recycler.getChildAdapterPosition(firstChild)
        // When the first child still shows part of itself (bottom > 0), the entry just before it
        // is used, clamped at 0, before the category containing that index is looked up.
        val headerIndex =
            Math.max(0, if (firstChild != null && firstChild.bottom > 0) firstVisibleIndex - 1 else firstVisibleIndex)
        val category = adapter.findCategory(headerIndex)
        val position = adapter.categories.keys.indexOf(category)
        if (position > -1 && position != news_selector.selectedItemPosition) {
            // The listener is detached before setSelection and restored in a posted runnable, so
            // this change does not call scrollToHeader; the safe call covers a view that is
            // already gone.
            news_selector.onItemSelectedListener = null
            news_selector.setSelection(position)
            news_selector.post {
                news_selector?.onItemSelectedListener = spinnerListener
            }
        }
    }

    override fun onReselected() {
        news_recycler.smoothScrollToPosition(0)
        news_appbar_layout.setExpanded(true)
    }

    private lateinit var adapter: NewsPageAdapter
    private lateinit var spinnerListener: AdapterView.OnItemSelectedListener
}

/**
 * Adds a horizontal margin to a dropdown popup of type Spinner.
 */
fun Spinner.setPopupHorizontalMargin(left: Int = 0, right: Int = 0) {
	// Wraps the current popup background in an InsetDrawable that adds left and right margins and
	// no vertical margin.
	val background = InsetDrawable(popupBackground, left, 0, right, 0)
	setPopupBackgroundDrawable(background)
}
