package com.zalrebex.zangj.core.model.recent;

/** A missed call to notify: who called and the notification title. */
public class MissedCallNotification {

    private String name;
    private String number;
    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
