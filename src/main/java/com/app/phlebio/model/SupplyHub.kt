/*
 * Name, address and coordinates of one hub; both coordinates start at 0.0.
 */
package com.app.phlebio.model

/**
 * A service hub shown as a map marker.
 */
class SupplyHub {
    var servicehubname = ""
    var address = ""
    var latitude = 0.0
    var longitude = 0.0
}
