/*
 * Empty payload whose JSON form, "{}", is sent as the data of a sign-out message.
 */
package com.tellefen.android.wgt.websocket;

public class SignOutMessage {
}
