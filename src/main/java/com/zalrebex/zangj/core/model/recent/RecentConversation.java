package com.zalrebex.zangj.core.model.recent;

/** A row of the recent calls. */
public class RecentConversation {

    private Long contactId;
    private String jid;
    private String number;
    private String displayNumber;
    private Long date;

    public Long getContactId() {
        return contactId;
    }

    public String getJid() {
        return jid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number as contact info shows it and asks the profile of: the number itself. */
    public String getDisplayNumber() {
        return displayNumber != null ? displayNumber : number;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
