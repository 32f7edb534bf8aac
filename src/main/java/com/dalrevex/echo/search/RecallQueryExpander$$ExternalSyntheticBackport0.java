/*
 * Declares an empty final class with no fields or methods.
 */
package com.dalrevex.echo.search;

public final class RecallQueryExpander$$ExternalSyntheticBackport0 {}
