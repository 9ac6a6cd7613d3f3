/*
 * Plain mutable holder for one client stop, with every field starting as an empty string or zero
 * until it is set.
 */
package com.app.phlebio.model

/**
 * A client stop on the day's route.
 */
class Clients {
    var clientId = ""
    var clientName = ""
    var clientPhone = ""
    var address = ""
    var distance = ""
    var statusName = ""
    /** Status code "0" (assigned) to "4" (collected). */
    var status = ""
    var totalOrders = 0
    var totalCollected = 0
    var drawtimepicture = 0
    var warningstatus = 0
    var clientTypeStatus = 0
}
