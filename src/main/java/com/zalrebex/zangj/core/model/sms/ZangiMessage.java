package com.zalrebex.zangj.core.model.sms;

import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.enums.ObjectType;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangj.core.model.sms.links.LinkPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chat message: a row of the message table, and the JSON that the engine sends and receives
 * (toJson, read back with Jackson). The type is stored as its ordinal, so MessageType keeps the
 * numbers of the type column. Serializable to travel in an Intent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiMessage implements Serializable, TypedObject {

    /** The type column's numbers are these ordinals; the RESERVED ones are numbers no message uses. */
    public enum MessageType {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, STICKER, FILE, FAKE,
        GROUP_JOIN, GROUP_LEAVE, RESERVED_10, GROUP_AVATAR, GROUP_NAME, GROUP_KICK,
        RESERVED_14, RESERVED_15, RESERVED_16, RESERVED_17, RESERVED_18,
        THUMB_IMAGE, THUMB_VIDEO, RESERVED_21, EDITE_MSG, DELETE_MSG, DELETED_MSG, SHARE, SYSTEM
    }

    public enum MessageBaseType {
        SINGLE_CHAT, GROUP_CHAT
    }

    /** The info of a system message (msgInfo as JSON): what it tells of, and the bonus won. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemMessageInfo implements Serializable {
        private String type;
        private String bonus;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getBonus() {
            return bonus;
        }

        public void setBonus(String bonus) {
            this.bonus = bonus;
        }
    }

    private long id;
    private Long convId;
    private String msgId;
    private String rel;
    private String repId;
    private String chat;
    private String from;
    private String to;
    private String msg;
    private String extra;
    private String msgInfo;
    private MessageType msgType;
    private MessageBaseType baseType;
    private long time;
    private long fileSize;
    private int fileDuration;
    private int fileTransferId = -1;
    private int status;
    private boolean delivered;
    private boolean edited;
    private boolean incoming;
    private boolean unread;
    private boolean group;
    private boolean seen;
    private boolean seenDelivered;
    private boolean personal;
    private byte[] byteData;
    private String filePath;
    private String fileRemotePath;
    private String fileDescription;
    private ZangiMessageInfo zangiMessageInfo;
    private LiveDuration liveDuration;
    private ZangiMessage replyMessage;
    private transient List<LinkPreview> links;

    public ZangiMessage() {
    }

    /**
     * A row of the message table. The message_info and message_live_duration rows come with it
     * only where the query joins them.
     */
    public ZangiMessage(Cursor c) {
        id = c.getLong(c.getColumnIndex("message_id"));
        chat = c.getString(c.getColumnIndex("chatWith"));
        time = c.getLong(c.getColumnIndex("date"));
        from = c.getString(c.getColumnIndex("msgFrom"));
        to = c.getString(c.getColumnIndex("msgTo"));
        msg = c.getString(c.getColumnIndex("message_msg"));
        extra = c.getString(c.getColumnIndex("extra"));
        msgInfo = c.getString(c.getColumnIndex("info"));
        setMsgTypeByInt(c.getInt(c.getColumnIndex("type")));
        fileSize = c.getLong(c.getColumnIndex("file_size"));
        fileDuration = c.getInt(c.getColumnIndex("file_duration"));
        msgId = c.getString(c.getColumnIndex("msgId"));
        rel = c.getString(c.getColumnIndex("relID"));
        // getMessagesByConversation leaves out message_edit and msg_byte_data
        int editIndex = c.getColumnIndex("message_edit");
        edited = editIndex >= 0 && c.getInt(editIndex) == 1;
        delivered = c.getInt(c.getColumnIndex("isDelivered")) == 1;
        incoming = c.getInt(c.getColumnIndex("isIncoming")) == 1;
        unread = c.getInt(c.getColumnIndex("isUnread")) == 1;
        status = c.getInt(c.getColumnIndex("status"));
        group = c.getInt(c.getColumnIndex("isGroup")) == 1;
        seen = c.getInt(c.getColumnIndex("seen")) == 1;
        seenDelivered = c.getInt(c.getColumnIndex("seenDelivered")) == 1;
        convId = c.getLong(c.getColumnIndex("conv_id"));
        fileTransferId = c.getInt(c.getColumnIndex("msg_file_transfer_id"));
        int byteIndex = c.getColumnIndex("msg_byte_data");
        byteData = byteIndex >= 0 ? c.getBlob(byteIndex) : null;
        // file and thumbnail messages keep their local path in extra: a sent one from the start, a
        // received one once downloaded (status 3; until then extra names the sender's file)
        if ((isFileMessage() || isThumbnailMessage()) && (!incoming || status == 3)) {
            filePath = extra;
        }
        if (isFileMessage()) {
            // where the sender uploaded it, as sendFile and the download name it
            fileRemotePath = from + "/" + msgId;
        }
        if (joined(c, "messageInfo_id")) {
            zangiMessageInfo = new ZangiMessageInfo(c);
        }
        if (joined(c, "message_live_duration_id")) {
            liveDuration = new LiveDuration(c);
        }
    }

    private static boolean joined(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 && !c.isNull(index);
    }

    /** The JSON that the engine sends: the fields that the receiving side reads. */
    public String toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("msgId", msgId);
        json.put("from", from);
        json.put("to", to);
        json.put("msg", msg);
        json.put("msgInfo", msgInfo);
        json.put("msgType", msgType == null ? null : msgType.name());
        json.put("baseType", getBaseType().name());
        json.put("rel", rel);
        json.put("repId", repId);
        json.put("time", time);
        json.put("fileSize", fileSize);
        return write(json);
    }

    /** The delivery confirmation of this message. */
    public String toConfirmJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("msgId", msgId);
        json.put("from", from);
        return write(json);
    }

    private static String write(Map<String, Object> json) {
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** The message id in a text that is not JSON (JSON-like, attribute or XML element), or null. */
    public static String tryToFindMsgId(String text) {
        return tryToFind(text, "msgId");
    }

    /** The sender in a text that is not JSON, or null. */
    public static String tryToFindFrom(String text) {
        return tryToFind(text, "from");
    }

    private static String tryToFind(String text, String key) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("[\"']?" + key + "[\"']?\\s*[:=]\\s*[\"']([^\"']+)[\"']").matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("<" + key + ">([^<]+)</" + key + ">").matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    /** By the type's name; an unknown name leaves no type (a message that is not supported). */
    public void setMsgType(String name) {
        msgType = null;
        for (MessageType type : MessageType.values()) {
            if (type.name().equals(name)) {
                msgType = type;
            }
        }
    }

    /** By the type column's number; a number out of range leaves no type. */
    public void setMsgTypeByInt(int ordinal) {
        MessageType[] types = MessageType.values();
        msgType = ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }

    public int getMsgTypeOrdinal() {
        return msgType.ordinal();
    }

    /** Set, or else from the group flag. */
    public MessageBaseType getBaseType() {
        if (baseType != null) {
            return baseType;
        }
        return group ? MessageBaseType.GROUP_CHAT : MessageBaseType.SINGLE_CHAT;
    }

    public void setBaseType(MessageBaseType baseType) {
        this.baseType = baseType;
    }

    /** Image, video, voice and file messages carry a file; thumbnails are not file messages. */
    public boolean isFileMessage() {
        return msgType == MessageType.IMAGE || msgType == MessageType.VIDEO
                || msgType == MessageType.VOICE || msgType == MessageType.FILE;
    }

    public boolean isThumbnailMessage() {
        return msgType == MessageType.THUMB_IMAGE || msgType == MessageType.THUMB_VIDEO;
    }

    /** An outgoing file that is queued (-2), compressing (-4) or uploading (-5). */
    public boolean isInSendingProcess() {
        return !incoming && (status == -2 || status == -4 || status == -5);
    }

    /** The file is there and not empty. */
    public boolean isValidFile() {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.isFile() && file.length() > 0;
    }

    /** The name of the message's file, the last part of its path. */
    public String getFileName() {
        return filePath == null ? null : new File(filePath).getName();
    }

    /** The copy of the file that is sent, in the temporary folder (FileUtils.copyFile's names). */
    public String getTmpFilePath() {
        return StoragePaths.tempPath + msgId + getFileName();
    }

    /** The preview image of an image or video message. */
    public String getThumbPath() {
        return StoragePaths.thumbnailsDir + msgId + ".jpg";
    }

    /** The bucket that holds the files of messages, of secret chats or of the others. */
    public String getPictureBucket(boolean secret) {
        return secret ? "zangisecretfiletransfer" : "zangifiletransfer";
    }

    /** Writes the preview sent with the message (a JPEG, in base64) to getThumbPath(). */
    public void createThumbnailFromBase64(String base64) {
        createThumbnailFromByteData(Base64.decode(base64, Base64.DEFAULT));
    }

    public void createThumbnailFromByteData(byte[] data) {
        if (data == null) {
            return;
        }
        File thumb = new File(getThumbPath());
        thumb.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(thumb)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(ZangiMessage.class.getSimpleName(), "thumbnail " + thumb + " not written", e);
        }
    }

    /**
     * The preview of an outgoing image or video: written to getThumbPath() and kept as the bytes
     * that go with the message.
     */
    public void createThumbnails(Context context) {
        Bitmap bitmap = msgType == MessageType.VIDEO
                ? ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
                : FileUtils.loadBitmap(filePath, FileUtils.THUMB_SIZE);
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
        byteData = jpeg.toByteArray();
        createThumbnailFromByteData(byteData);
    }

    /** The file's name and type, from the JSON in msgInfo; null when msgInfo holds none. */
    public ZangiFileInfo getZangiFileInfo() {
        return read(msgInfo, new TypeReference<ZangiFileInfo>() {
        });
    }

    /** What a system message tells, from the JSON in msgInfo; null when msgInfo holds none. */
    public SystemMessageInfo getSystemMessageInfo() {
        return read(msgInfo, new TypeReference<SystemMessageInfo>() {
        });
    }

    private static <T> T read(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new ObjectMapper().readValue(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public void addLink(LinkPreview link) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(link);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getConvId() {
        return convId;
    }

    public void setConvId(Long convId) {
        this.convId = convId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public int getFileTransferId() {
        return fileTransferId;
    }

    public void setFileTransferId(int fileTransferId) {
        this.fileTransferId = fileTransferId;
    }

    public int getMsgStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public ZangiMessageInfo getZangiMessageInfo() {
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    public LiveDuration getLiveDuration() {
        return liveDuration;
    }

    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.ZANGI_MESSAGE;
    }
}
