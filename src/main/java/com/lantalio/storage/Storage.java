package com.lantalio.storage;

/**
 * Key-value storage.
 */
public class Storage {
}
