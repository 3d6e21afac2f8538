// Stand-in for the Facebook SDK 3 sign-in service (not available here): the reply to a Request.
package com.facebook;

public class Response {
}
