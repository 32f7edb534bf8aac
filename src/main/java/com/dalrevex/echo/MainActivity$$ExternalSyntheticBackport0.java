/*
 * Declares an empty final class with no members or behavior.
 */
package com.dalrevex.echo;

public final class MainActivity$$ExternalSyntheticBackport0 {}
