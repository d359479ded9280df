package com.fenvidex.model;

import java.util.ArrayList;

/**
 * Messages of one chat. Chat is an inner class because ChatActivity builds its own messages with
 * chatResponse.new Chat().
 */
public class ChatResponse {

    ArrayList<Chat> chatArrayList;

    public ArrayList<Chat> getChatArrayList() {
        return chatArrayList;
    }

    public class Chat {

        String message;
        /** "right" for a message sent by the user, anything else for a received one. */
        String mode;
        String message_date;
        String message_time;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getMessage_date() {
            return message_date;
        }

        public void setMessage_date(String message_date) {
            this.message_date = message_date;
        }

        public String getMessage_time() {
            return message_time;
        }

        public void setMessage_time(String message_time) {
            this.message_time = message_time;
        }
    }
}
