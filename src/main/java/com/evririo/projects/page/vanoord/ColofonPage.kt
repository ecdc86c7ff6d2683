/*
 * Builds the colophon page's text in code as styled spans and shows it in Dutch or English,
 * depending on the user language. onViewCreated makes links in the text view tappable, then
 * setContents picks one of two builders. Each builder adds accent-coloured labels, plain values, a
 * mailto link and a smaller disclaimer paragraph, and returns the styled text. The builders share
 * no state, since each makes its own SpannedBuilderContext and its own span objects.
 */
package com.evririo.projects.page.vanoord

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.evririo.kutils.spanned.SpannedBuilderContext
import com.evririo.kutils.spanned.StyledUrlSpan
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.vanoord.R

import kotlinx.android.synthetic.main.page_colofon.*

class ColofonPage : BasePage() {
    override val pageId = R.id.menu_colofon
    override var hideBottomBar = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.page_colofon, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without LinkMovementMethod the mailto span would still be drawn, but tapping it would
        // not open it.
        colofon_text.movementMethod = LinkMovementMethod()

        setContents()
    }

    private fun setContents() {
        // The colour is looked up once and passed to the chosen builder, so every label gets the
        // same tint; requireContext is valid here because the view has already been created.
        val colorAccent = ContextCompat.getColor(requireContext(), R.color.colorAccent)

        val textView = colofon_text

        // Only the exact value "nl" picks Dutch, and any other returned language falls back to
        // English.
        textView.text = if (Divisions.findUserLanguage() == "nl") {
            buildTextNl(colorAccent)
        } else {
            buildTextEn(colorAccent)
        }
    }

    private fun buildTextEn(colorAccent: Int): CharSequence {
        // Spans are set on the inner builder because each span needs the offset taken before the
        // append, with the end read as the length after it. For example, "Editors " appended at 0
        // gets a span from 0 to 8.
        val builder = SpannedBuilderContext("")
        // Each label needs its own span instance, because calling setSpan again with the same
        // object moves that span instead of adding a second one.
        val colorSpan = ForegroundColorSpan(colorAccent)
        val start = builder.builder.length
        builder.builder.append("Editors ")

        // This check skips setSpan only when nothing was appended, and for these fixed non-empty
        // strings it always passes.
        if (builder.builder.length > start) {
            // With EXCLUSIVE_EXCLUSIVE, text inserted later right at either edge of the label does
            // not take on the accent colour.
            builder.builder.setSpan(colorSpan, start, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Values go through the context's own append and get no span here, so they keep the
        // TextView's default colour.
        builder.append("Brightwater ")

        val colorSpan1 = ForegroundColorSpan(colorAccent)
        val start1 = builder.builder.length
        builder.builder.append("Suggestions ")

        if (builder.builder.length > start1) {
            builder.builder.setSpan(colorSpan1, start1, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("or submissions for the following edition? ")

        val colorSpan2 = ForegroundColorSpan(colorAccent)
        val start2 = builder.builder.length
        builder.builder.append("E ")

        if (builder.builder.length > start2) {
            builder.builder.setSpan(colorSpan2, start2, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val url = "mailto:editorial@brightwater.example"
        // The link text ends with a space, so the URL span also covers that space, and tapping
        // just after the address still opens the link.
        val linkText = "editorial@brightwater.example "
        val urlSpan = StyledUrlSpan(url, false, false)
        // The link start is taken after "E " and its colour span are in place, so the colour span
        // ends exactly where the link span begins.
        val urlStart = builder.builder.length
        builder.builder.append(linkText)

        if (builder.builder.length > urlStart) {
            builder.builder.setSpan(urlSpan, urlStart, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val colorSpan3 = ForegroundColorSpan(colorAccent)
        val start3 = builder.builder.length
        builder.builder.append("Design ")

        if (builder.builder.length > start3) {
            builder.builder.setSpan(colorSpan3, start3, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Studio Meridian ")

        val colorSpan4 = ForegroundColorSpan(colorAccent)
        val start4 = builder.builder.length
        builder.builder.append("Print ")

        if (builder.builder.length > start4) {
            builder.builder.setSpan(colorSpan4, start4, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Printhaus+ ")

        val colorSpan5 = ForegroundColorSpan(colorAccent)
        val start5 = builder.builder.length
        builder.builder.append("Translation ")

        if (builder.builder.length > start5) {
            builder.builder.setSpan(colorSpan5, start5, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Lexicon ")
        builder.blankLine()

        // A factor of 0.8 draws the disclaimer at 80% of the TextView's text size, applied only
        // from sizeStart to the end.
        val sizeSpan = RelativeSizeSpan(.8F)
        val sizeStart = builder.builder.length

        builder.builder.append("Although this app is maintained and filled in with the greatest possible care, users cannot derive any rights or claim any entitlement from/to the correctness or completeness of the content. Brightwater accepts no liability whatsoever for the information provided when users make use of the hyperlinks (i.e. links to other websites).")

        if (builder.builder.length > sizeStart) {
            builder.builder.setSpan(sizeSpan, sizeStart, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The inner builder is returned directly, so its spans stay attached to the CharSequence
        // that the TextView receives.
        return builder.builder
    }

    // Uses the same order and spans as the English builder but has no translation entry, so it has
    // one fewer coloured label.
    private fun buildTextNl(colorAccent: Int): CharSequence {
        val builder = SpannedBuilderContext("")
        val colorSpan = ForegroundColorSpan(colorAccent)
        val start = builder.builder.length
        builder.builder.append("Uitgave ")

        if (builder.builder.length > start) {
            builder.builder.setSpan(colorSpan, start, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Brightwater ")

        val colorSpan1 = ForegroundColorSpan(colorAccent)
        val start1 = builder.builder.length
        builder.builder.append("Suggestie ")

        if (builder.builder.length > start1) {
            builder.builder.setSpan(colorSpan1, start1, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("of bijdrage voor komende editie? ")

        val colorSpan2 = ForegroundColorSpan(colorAccent)
        val start2 = builder.builder.length
        builder.builder.append("E ")

        if (builder.builder.length > start2) {
            builder.builder.setSpan(colorSpan2, start2, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val url = "mailto:editorial@brightwater.example"
        val linkText = "editorial@brightwater.example "
        // The same mailto target and link text are used in both languages, so only the labels and
        // the disclaimer differ.
        val urlSpan = StyledUrlSpan(url, false, false)
        val urlStart = builder.builder.length
        builder.builder.append(linkText)

        if (builder.builder.length > urlStart) {
            builder.builder.setSpan(urlSpan, urlStart, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val colorSpan3 = ForegroundColorSpan(colorAccent)
        val start3 = builder.builder.length
        builder.builder.append("Vormgeving ")

        if (builder.builder.length > start3) {
            builder.builder.setSpan(colorSpan3, start3, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Studio Meridian ")

        val colorSpan4 = ForegroundColorSpan(colorAccent)
        val start4 = builder.builder.length
        builder.builder.append("Druk ")

        if (builder.builder.length > start4) {
            builder.builder.setSpan(colorSpan4, start4, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.append("Printhaus+ ")
        builder.blankLine()

        // The Dutch disclaimer gets its own RelativeSizeSpan, again at 0.8, starting after the
        // blankLine call.
        val sizeSpan = RelativeSizeSpan(.8F)
        val sizeStart = builder.builder.length

        builder.builder.append("Hoewel deze app met de grootst mogelijke zorgvuldigheid wordt onderhouden en is gevuld, kunnen gebruikers van deze app geen rechten ontlenen aan of aansprak maken op de juistheid en volledigheid van de inhoud. Bij het gebruikmaken van hyperlinks (doorverwijzingen naar andere websites) aanvaardt Brightwater geen enkele aansprakelijkheid voor de geboden informatie.")

        if (builder.builder.length > sizeStart) {
            builder.builder.setSpan(sizeSpan, sizeStart, builder.builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // As in the English builder, the spanned inner builder is returned as is and not copied
        // into a plain string.
        return builder.builder
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
