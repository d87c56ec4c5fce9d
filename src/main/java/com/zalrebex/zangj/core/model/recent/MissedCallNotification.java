package com.zalrebex.zangj.core.model.recent;

/** A missed call to notify: who called and the notification title. */
public class MissedCallNotification {

    private String name;
    private String number;
    private String title;
    private String date;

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

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The number without its leading "+", null when there is none (a count of missed calls).
     */
    public String getNormalizedNumber() {
        if (number == null || number.isEmpty()) {
            return null;
        }
        return number.startsWith("+") ? number.substring(1) : number;
    }
}
