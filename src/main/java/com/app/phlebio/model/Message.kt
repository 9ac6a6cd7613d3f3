/*
 * Holds one message, and is Serializable so that a whole thread can travel as one intent extra:
 * the nested messageList qualifies because ArrayList and Message are both Serializable.
 */
package com.app.phlebio.model

import java.io.Serializable

/**
 * One message of a thread. The thread's first message also carries the whole thread in
 * messageList, which MessageActivity receives as a Serializable extra.
 */
class Message : Serializable {
    var id = 0
    var messageId = 0
    var senderId = 0
    var receiveId = 0
    var subject = ""
    /** HTML text. */
    var message = ""
    var senderName = ""
    var receiverName = ""
    var dateTime = ""
    /** Link of the attached file, or "" when there is none. */
    var fileLink = ""
    var messageList: ArrayList<Message> = ArrayList()
}
