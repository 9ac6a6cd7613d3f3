/*
 * Plain mutable holder for one patient row. The orders stay as unparsed JSON text, and the counts
 * and status are kept as strings rather than numbers.
 */
package com.app.phlebio.model

/**
 * A patient of a client, with the patient's orders kept as the JSON array text in ordersArray.
 */
class Patient {
    var orderID = 0
    var orderCode = ""
    var ordersArray = ""
    /** Lab test names joined with commas. */
    var labTestCode = ""
    var clientID = ""
    var patientID = ""
    var patientName = ""
    var patientDob = ""
    var totalOrders = ""
    var room = ""
    var drawTime = ""
    var drawTimePicture = 0
    var warningStatus = 0
    var urgency = ""
    /** Status code "0" (assigned) to "4" (collected). */
    var status = ""
    var statusName = ""
}
