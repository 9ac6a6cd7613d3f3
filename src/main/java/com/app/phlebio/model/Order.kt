/*
 * Plain mutable holder for one order row, with every field starting as an empty string or zero.
 * The print list reuses the same shape for lab test rows instead of having a type of its own.
 */
package com.app.phlebio.model

/**
 * An order row as the order lists, order details and print lists read it. For a lab test row in
 * the print list, clientName holds the test name, zplURL its label file link and primeInsuranceId
 * the test id.
 */
class Order {
    var orderId = ""
    var orderCode = ""
    var serviceDate = ""
    var patientId = ""
    var patientName = ""
    var patientPhone = ""
    var clientName = ""
    var address = ""
    var currentStatus = ""
    var distance = ""
    /** Status code "0" to "7" (see AppConstants). */
    var status = ""
    var labTest = ""
    var room = ""
    var drawTime = ""
    var drawtimepicture = 0
    var warningstatus = 0
    var zplURL = ""
    var primeInsuranceId = ""
}
