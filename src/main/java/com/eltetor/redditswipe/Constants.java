/*
 * Declares an empty final class with no fields or methods.
 */
package com.eltetor.redditswipe;

public final class Constants {}
