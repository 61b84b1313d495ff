// Stand-in for the Tune attribution SDK's location value (com.tune.TuneLocation), which no
// registry serves: it only holds the coordinates it is given.
package com.tune

class TuneLocation(val longitude: Double, val latitude: Double)
