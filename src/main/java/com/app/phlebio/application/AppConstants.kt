/*
 * Holds app-wide constants in one singleton: two mutable flags, order status codes, preference key
 * names and server endpoint URLs. Endpoint URLs are built by string concatenation onto a domain
 * read from JVM system properties, so their values are fixed once the object is first initialized.
 * Other code reads these fields directly, and nothing here sends requests.
 */
package com.app.phlebio.application

object AppConstants {
    /**
     * Mutable and shared by every reader of the object; it starts at 0.
     */
    var BACKGROUND_STATUS: Int = 0

    var DEBUG = true

    /**
     * Status codes are numeric strings running from 0 for new to 7 for completed, held as text
     * rather than Int.
     */
    val NEW_ORDERS = "0"
    val ACCEPTED_ORDERS = "1"
    val PROGRESS_ORDERS = "2"
    val IN_ROUTE_ORDERS = "3"
    val ARRIVED_ORDERS = "4"
    val PERFORMED_ORDERS = "5"
    val DELIVERED_ORDERS = "6"
    val COMPLETED_ORDERS = "7"

    val PREF_USER_ID = "user_id"
    val PREF_IS_LOGGED_IN = "isLoggedIn"
    val PREF_USER_NAME = "user_name"
    val PREF_FIRST_NAME = "first_name"
    val PREF_LAST_NAME = "last_name"
    val PREF_EMAIL = "email"
    val PREF_IMAGE = "image"
    val PREF_PHONE = "phone"
    val PREF_TOKEN = "token"


    val URL_DOMAIN = System.getProperty("phlebio.url.domain", "https://sys.lab-service.example/")

    /**
     * Each endpoint below depends on URL_BASE being set first, which holds because object
     * properties initialize in declaration order.
     */
    val URL_BASE = URL_DOMAIN + "api/client/"
    val URL_SIGN_UP = URL_BASE + "register"
    val URL_LOGIN = URL_BASE + "checklogin"
    val URL_UPDATE_LOCATION = URL_BASE + "track_location"
    /**
     * Has its own property and default, apart from URL_BASE, and ends at latlng= so a coordinate
     * pair must be appended.
     */
    val URL_REVERSE_GEO_ADDRESS = System.getProperty("phlebio.url.geo", "https://maps.googleapis.com/maps/api/geocode/json?latlng=")
    val URL_GET_ORDERS = URL_BASE + "order_records"
    val URL_GET_ORDER_DETAILS = URL_BASE + "order_records_details"
    val URL_GET_DASHBOARD = URL_BASE + "dashboard"
    val URL_CHANGE_STATUS = URL_BASE + "Orderstatuschange"
    val URL_GET_FILE = URL_BASE + "zplfile"
    val URL_GET_CLIENTS = URL_BASE + "dashboardorders"
    val URL_REJECT_FULL_ROUTE = URL_BASE + "dashboardrejectedallroute"
    val URL_ACCEPT_FULL_ROUTE = URL_BASE + "dashboardacceptedallroute"
    val URL_REJECT_CLIENT = URL_BASE + "dashboardclientrejected"
    val URL_ACCEPT_CLIENT = URL_BASE + "dashboardclientorderstatus"
    val URL_GET_CLIENT_ORDERS = URL_BASE + "orderrecords"
    val URL_CHANGE_STATUS_COLLECTED = URL_BASE + "collectedstatus"
    val URL_CHANGE_ORDER_STATUS_REJECTED = URL_BASE + "orderrejected"
    val URL_GET_COLLECTED_CLIENTS = URL_BASE + "Allcollectedorder"
    val URL_GET_SIGNLE_LAB_ZPL_FILE = URL_BASE + "singlezplfile"
    val URL_ADD_ORDER_MESSAGE = URL_BASE + "storeorderconversation"
    val URL_ADD_STORE_MESSAGE = URL_BASE + "storemessage"
    val URL_FETCH_ADMIN_MESSAGE = URL_BASE + "fetchmessages"
    val URL_GET_ADMIN_LIST = URL_BASE + "adminlist"
    val URL_FETCH_ORDER_MESSAGE = URL_BASE + "fetchorderconversation"
    val URL_GET_SERVICE_HUB_LIST = URL_BASE + "servicehub"
    val URL_START_SHIFT = URL_BASE + "startshift"
    val URL_END_SHIFT = URL_BASE + "Endshift"
    val URL_GET_PATIENTS = URL_BASE + "patientslist"
    val URL_GET_PATIENT_ORDERS = URL_BASE + "patientsorderrecords"
    val URL_REJECT_PATIENT_ORDERS = URL_BASE + "patientorderrejected"
    val URL_GET_REJECT_REASONS = URL_BASE + "reject_reasons"
    val URL_COLLECT_PATIENT_ORDERS = URL_BASE + "patientordercollected"
    val URL_GET_PATIENT_ZPL_FILE = URL_BASE + "patientzplfile"
    val URL_GET_SUPPLY_HUBS = URL_BASE + "supplyhub"
}
