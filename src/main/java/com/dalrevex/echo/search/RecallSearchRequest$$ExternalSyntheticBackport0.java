/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.dalrevex.echo.search;

public final class RecallSearchRequest$$ExternalSyntheticBackport0 {
}
