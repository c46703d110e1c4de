/*
 * Declares TaskRunner as a public class with no fields or methods.
 */
package com.prirotia.holyrics.util;

public class TaskRunner {
}
