package com.zalrebex.zangj.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/** When a media message arrived or was sent (seconds), so that it can be kept for the chosen time only. */
public class LiveDuration implements Serializable {

    /** How long media is kept, in seconds, as the LIVE_DURATION_SETTINGS setting stores it. */
    public enum KeepMediaEnums {
        THREE_DAY(3L * 24 * 60 * 60),
        ONE_WEEK(7L * 24 * 60 * 60),
        ONE_MONTH(30L * 24 * 60 * 60),
        FOREVER(-1L);

        private final Long value;

        KeepMediaEnums(Long value) {
            this.value = value;
        }

        public Long getValue() {
            return value;
        }
    }

    private long id;
    private String msgId;
    private long liveDurationTime;

    /** A row of message_live_duration. */
    public LiveDuration(Cursor c) {
        id = c.getLong(c.getColumnIndex("message_live_duration_id"));
        msgId = c.getString(c.getColumnIndex("message_live_duration_msg_id"));
        liveDurationTime = c.getLong(c.getColumnIndex("message_live_duration_time"));
    }

    public LiveDuration(long liveDurationTime, String msgId) {
        this.liveDurationTime = liveDurationTime;
        this.msgId = msgId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getLiveDurationTime() {
        return liveDurationTime;
    }

    /**
     * Deletes the files of the media messages that are older than the keep-media period
     * (LIVE_DURATION_SETTINGS; FOREVER keeps them). The messages stay, and their chats' cache sizes
     * shrink by the files.
     */
    public static void checkLiveDurationTimes() {
        long keep = ZangiEngine2.getInstance().getConnectionService().getLongValue("LIVE_DURATION_SETTINGS", KeepMediaEnums.FOREVER.getValue());
        if (keep < 0) {
            return;
        }
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        for (ZangiMessage message : ZangiEngine2.getInstance().getAccountService().getLiveMessages()) {
            String path = FileUtils.getMessageFilePath(message);
            if (message.getLiveDuration() != null && path != null && now - message.getLiveDuration().getLiveDurationTime() > keep) {
                FileUtils.deleteFile(path, false);
                ConversationSize.recalculate(message, false);
            }
        }
    }
}
