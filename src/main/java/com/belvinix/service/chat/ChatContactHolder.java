/*
 * Declares an empty class with no fields or methods.
 */
package com.belvinix.service.chat;

public class ChatContactHolder {

}
