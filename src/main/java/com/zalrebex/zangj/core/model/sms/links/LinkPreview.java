/*
 * Holds one link of a message and the state of its preview. It is built either when the link is
 * first found or from a stored table_links row. A new one has only its message id, chat jid and
 * uri, with status NEED_TO_GET_INFO. A row also brings back the status, title, description and
 * image name. Nothing here changes the fields after construction.
 */
package com.zalrebex.zangj.core.model.sms.links;

import android.database.Cursor;
import com.zalrebex.zangj.core.model.sms.webinfo.WebInfoState;

/** A link found in a message, with the preview fetched for it. */
public class LinkPreview {

    private String msgId;
    private String convJid;
    private String uri;
    private WebInfoState uriStatus;
    private String title;
    private String description;
    private String imageName;

    /** A link just found in a message: its preview is still to be fetched. */
    public LinkPreview(String msgId, String convJid, String uri) {
        this.msgId = msgId;
        this.convJid = convJid;
        this.uri = uri;
        uriStatus = WebInfoState.NEED_TO_GET_INFO;
    }

    /** A row of table_links. */
    public LinkPreview(Cursor cursor) {
        msgId = cursor.getString(cursor.getColumnIndex("table_links_msg_id"));
        convJid = cursor.getString(cursor.getColumnIndex("table_links_conv_jid"));
        uri = cursor.getString(cursor.getColumnIndex("table_links_uri"));
        // The column holds the int that a WebInfoState's getValue returns; the loop keeps the last
        // state that matches, and a value that matches none leaves uriStatus null.
        int status = cursor.getInt(cursor.getColumnIndex("table_links_uri_status"));
        for (WebInfoState state : WebInfoState.values()) {
            if (state.getValue() == status) {
                uriStatus = state;
            }
        }
        title = cursor.getString(cursor.getColumnIndex("table_links_title"));
        description = cursor.getString(cursor.getColumnIndex("table_links_description"));
        imageName = cursor.getString(cursor.getColumnIndex("table_links_image_name"));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getConvJid() {
        return convJid;
    }

    public String getUri() {
        return uri;
    }

    public WebInfoState getUriStatus() {
        return uriStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageName() {
        return imageName;
    }
}
