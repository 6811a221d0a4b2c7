package com.lantalio.storage;

/**
 * Key-value storage. HyWebView declares a field of it and nothing uses it yet.
 */
public class Storage {
}
