/*
 * Usage event for analytics. The category is always "USAGE", the action is the name of an
 * ANALYTICS_EVENTS constant, and a value is present only when the second constructor is used.
 */
package com.eltetor.redditswipe.analytics;

public class Event {

    public enum ANALYTICS_EVENTS {

        LOGIN, LOGIN_FAILURE, LOGOUT, NEXT_PAGE, MESSAGES, POST, ACCOUNT, SETTINGS

    }

    private String category = "USAGE";
    private String action;
    private String label;
    /**
     * Boxed so that null can mean no value, in which case AnalyticsTracker leaves it out of the
     * hit.
     */
    private Long value;

    public Event(ANALYTICS_EVENTS action) {
        this.action = action.name();
        this.label = null;
        this.value = null;
    }

    public Event(ANALYTICS_EVENTS action, long value) {
        this.action = action.name();
        this.label = null;
        this.value = value;
    }



    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }
}
