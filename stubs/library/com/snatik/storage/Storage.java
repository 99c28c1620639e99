package com.snatik.storage;

/**
 * Stand-in for the Storage class of the com.snatik:storage library, which the registry does not
 * serve. JavaScriptInterface only declares a field of this type and calls none of its members.
 */
public class Storage {
}
