package com.eltetor.redditswipe.utils;

public class NotLoggedInException extends RedditException {
}
