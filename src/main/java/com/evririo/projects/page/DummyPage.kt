/*
 * A placeholder page whose view is an empty View built from the fragment's context, adding nothing
 * beyond BasePage.
 */
package com.evririo.projects.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class DummyPage : BasePage() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return View(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
