// Stand-in for com.facebook.Response (Facebook Android SDK 3.x), a sign-in service that is not rebuilt: the reply that
// Request hands to its callbacks; the app reads nothing from it.
package com.facebook;

public class Response {
}
