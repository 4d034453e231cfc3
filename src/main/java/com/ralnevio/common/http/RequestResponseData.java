package com.ralnevio.common.http;

/**
 * A request the core makes to the host; no line uses a member of it.
 */
public class RequestResponseData {
}
