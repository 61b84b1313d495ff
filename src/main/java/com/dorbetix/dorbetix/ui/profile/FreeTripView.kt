/*
 * Shows the free-trip invite screen and sends invite and terms taps to the presenter's handler.
 * When presenter.toggleAction emits, the invite button is swapped for the take-drive button. Both
 * back and take-drive call handleBack.
 */
package com.dorbetix.dorbetix.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.workflows.profile.FreeTripEvents
import com.dorbetix.dorbetix.workflows.profile.FreeTripPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_free_trip.view.*

class FreeTripView: BaseView<FreeTripPresenter>() {
  // Kept as a field so the subscription made in onAttach can reach the buttons after creation.
  private lateinit var root: View

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup,
    savedViewState: Bundle?): View {
    root = inflater.inflate(R.layout.view_free_trip, container, false)

    root.inviteBtn.setOnClickListener {
      presenter.handler.onInvite()
    }
    root.back.setOnClickListener { handleBack() }
    root.terms.setOnClickListener {
      presenter.handler.onTermsClick()
    }
    root.takeDrive.setOnClickListener { handleBack() }

    return root
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    // observeOn moves the swap to the main thread because it changes view visibility. Every
    // emission does the same swap, whatever its value.
    addDisposable(presenter.toggleAction.observeOn(AndroidSchedulers.mainThread()).subscribe {
      gone(root.inviteBtn)
      visible(root.takeDrive)
    })
  }
}
