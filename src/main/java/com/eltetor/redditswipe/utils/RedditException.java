package com.eltetor.redditswipe.utils;

public class RedditException extends Exception {
}
