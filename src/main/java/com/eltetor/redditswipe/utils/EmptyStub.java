package com.eltetor.redditswipe.utils;

public class EmptyStub {
}
