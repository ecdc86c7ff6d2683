/*
 * Gate screen shown before DivisionActivity. When AppData reports the terms need no acceptance, it
 * forwards at once without animation. Otherwise it shows the HTML terms text with accept and close
 * buttons. Accepting stores "accepted_terms" and forwards with animation, and closing just
 * finishes.
 */
package com.evririo.projects

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.extention.colorizeDrawables
import com.evririo.kutils.spanned.HtmlHelper
import com.evririo.projects.data.AppData
import com.evririo.projects.page.defaultActivityAnimation
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.vanoord.R

class TermsActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		window.setBackgroundDrawableResource(R.color.windowBackground)
		super.onCreate(savedInstanceState)
		// This runs before the branch, so Play Services are initialised even when the screen is
		// skipped.
		MapsPage.initPlayServices(this)

		if (!AppData.shouldAcceptTerms()) {
			onTermsAccepted(false)
		}
		else {
			setContentView(R.layout.activity_terms)
			setupTermsText()
			setupButtons()
		}
	}

	override fun attachBaseContext(newBase: Context) {
		// The base context goes through LocaleHelper before attaching, so this activity picks up
		// the helper's locale handling.
		super.attachBaseContext(LocaleHelper.onAttach(newBase))
	}

	private fun setupTermsText() {
		val termsText = findViewById<TextView>(R.id.terms_text)
		// The app name fills the first format argument of the terms string before the result is
		// parsed as HTML.
		val terms = getString(R.string.terms_text, getString(R.string.app_name))
		termsText.text = HtmlHelper.fromHtml(terms)
	}

	private fun setupButtons() {
		colorizeDrawables(findViewById<Button>(R.id.terms_accept),
			ContextCompat.getColor(this, R.color.colorAccent))

		findViewById<Button>(R.id.terms_accept).setOnClickListener {
			AppData.preferences().edit().putBoolean("accepted_terms", true).apply()
			onTermsAccepted(true)
		}
		findViewById<Button>(R.id.terms_close).setOnClickListener {
			finish()
		}
	}

	private fun onTermsAccepted(isNewlyAccepted: Boolean) {
		val divisionIntent = Intent(this, DivisionActivity::class.java)
		if (!isNewlyAccepted)
			// The no-animation flag only applies when skipping, so an unseen terms screen does not
			// visibly transition.
			divisionIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
		startActivity(divisionIntent, defaultActivityAnimation())
		// Finishing removes this screen from the back stack, so Back from DivisionActivity does
		// not return here.
		finish()
	}
}
