// Stand-in for the Tune attribution SDK (com.tune.Tune), which no registry serves: it sends nothing
// and only has the members that the project calls.
package com.tune

class Tune private constructor() {

    fun setLocation(location: TuneLocation) {
    }

    fun measureEvent(eventName: String) {
    }

    companion object {
        private val instance = Tune()

        @JvmStatic
        fun getInstance(): Tune = instance
    }
}
