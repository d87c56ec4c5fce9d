/*
 * Converts local chat messages, conversations and group members into the P2P forms exchanged with
 * peers, and back, with media files carried as Base64 text. On the sending side, toP2PMessage or
 * toP2PMessages copy message fields and add the file bytes through readFileBytes and encodeBase64,
 * and toJson serializes the result. On the receiving side, parseZangiMessageP2P or parseJsonModel
 * rebuild the objects, and saveBase64Media writes decoded media under StoragePaths.FILES_DIR after
 * isInsideFilesDir accepts the target. The JSON and file helpers catch their own exceptions and
 * return null, an empty value or the input unchanged instead of throwing. lookupName reads the
 * peer list held by the shared P2PConnectionManager2 instance.
 */
package com.zalrebex.zangj.smiley;

import android.util.Base64;

import b.a.a.a.a.c_2;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.P2PConnection.JsonModel;
import com.zalrebex.zangj.screens.P2PConnection.P2PConnectionManager2;
import com.zalrebex.zangj.screens.P2PConnection.P2PPeerEntry;
import com.zalrebex.zangj.screens.P2PConnection.ZangiConversationP2P;
import com.zalrebex.zangj.screens.P2PConnection.ZangiMessageP2P;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PMessageUtils {

    /**
     * Casting the map to Object makes the call go to the general overload instead of recursing
     * into this one.
     */
    public static String toJson(Map<String, Object> myMap) {
        return P2PMessageUtils.toJson((Object) myMap);
    }

    public static String toJson(Object jsonModel) {
        // A fresh mapper is built on every call; if serialization throws, the stack trace is
        // printed and null is returned, so callers must handle a null string.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        String resultJson = null;
        try {
            resultJson = objectMapper.writeValueAsString(jsonModel);
            Logger.d("P2PLog","Parsing json  " + resultJson);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return resultJson;
    }

    /**
     * Accepts either a JSON object or a JSON array: the array parse runs only after the object
     * parse fails, and false comes back only when both fail, e.g. "[1,2]" passes on the second
     * try.
     */
    public static boolean isValidJson(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                Logger.d("P2PLog","invalid Json invalid invalid invalid " + jsonInString + " " + ex1.getMessage());
                return false;
            }
        }
        return true;
    }

    public static JsonModel parseJsonModel(String jsonString) {
        // Unknown properties are ignored and backslash escapes and raw control characters are
        // tolerated, so extra fields from a peer don't break the parse; any exception yields null.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        JsonModel jsonModel = null;

        try {
            jsonModel = objectMapper.readValue(jsonString, new TypeReference<JsonModel>() {
            });
            Logger.d("P2PLog", "Reverse json  " + jsonString);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return jsonModel;
    }

    /**
     * Uses the same lenient settings as parseJsonModel and returns null on any exception, so
     * callers must check the result before use.
     */
    public static ZangiMessageP2P parseZangiMessageP2P(String jsonString) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        ZangiMessageP2P zangiMessageP2P = null;

        try {
            zangiMessageP2P = objectMapper.readValue(jsonString, new TypeReference<ZangiMessageP2P>() {});
            Logger.d("serg", "Reverse json ZangiMessageP2P " + zangiMessageP2P);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return zangiMessageP2P;
    }

    /**
     * Integer percentage truncated toward zero, e.g. 1 of 3 gives 33 and 50 of 200 gives 25; an
     * allSize of 0 throws ArithmeticException, which is caught and reported as 1.
     */
    public static int getPercent(int currentSize, int allSize) {
        int result;

        try {
            result = currentSize * 100 / allSize;
        } catch (ArithmeticException e) {
            Logger.d("P2PLog", "get Percent method " + e.getMessage());
            result = 1;
        }
        return result;
    }

    /**
     * Produces one P2P entry per input message, in order; unlike toP2PMessage it always reads the
     * file from getFilePath, with no special path for message type ordinal 6.
     */
    public static List<ZangiMessageP2P> toP2PMessages(List<ZangiMessage> list) {
        List<ZangiMessageP2P> p2pMessages = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            ZangiMessageP2P p2pMessage = new ZangiMessageP2P();

            ZangiMessage msg = list.get(i);

            p2pMessage.setChat(msg.getChat());

            // A chat id containing "gid" counts as a group, and joinPath builds sender/chat, e.g.
            // from "u1" and chat "gid5" give "u1/gid5"; in a one-to-one chat the field holds the
            // other party, which is the sender when incoming and the recipient when outgoing.
            if (msg.getChat().contains("gid")) {
                p2pMessage.setFrom(joinPath(msg.getChat(), msg.getFrom()));
            } else {
                p2pMessage.setFrom(msg.isIncoming() ? msg.getFrom() : msg.getTo());
            }

            p2pMessage.setIsRecived(msg.isIncoming() ? 1 : 0);
            p2pMessage.setMsg(msg.getMsg());
            p2pMessage.setMsgId(msg.getMsgId());
            p2pMessage.setMsgInfo(msg.getMsgInfo() == null ? "" : msg.getMsgInfo());
            p2pMessage.setMsgType(msg.getMsgType().toString());
            p2pMessage.setSeen(String.valueOf(msg.isSeen() ? 1 : 0));
            p2pMessage.setDelivery(String.valueOf(msg.isDelivered() ? 1 : 0));
            p2pMessage.setTime(msg.getTime());
            // Data starts as "", so a message without a file, or one whose file read throws, is
            // sent with an empty string instead of content.
            p2pMessage.setData("");
            p2pMessage.setFileSize(msg.getFileSize());
            p2pMessage.setTo(msg.getTo() == null ? "" : msg.getTo());

            // The whole file is loaded into memory and Base64-encoded into the message, so the
            // payload is about a third larger than the file.
            if (msg.getFilePath() != null) {
                try {
                    File file = new File(msg.getFilePath());
                    p2pMessage.setData(P2PMessageUtils.encodeBase64(readFileBytes(file)));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            Logger.d("P2PLog", "Preparing ZMP2P for parse json " + p2pMessage.toString());
            p2pMessages.add(p2pMessage);
        }
        return p2pMessages;
    }

    /**
     * Single-message form of toP2PMessages, with the same field mapping.
     */
    public static ZangiMessageP2P toP2PMessage(ZangiMessage msg) {
        ZangiMessageP2P p2pMessage = new ZangiMessageP2P();
        p2pMessage.setChat(msg.getChat());
        if (msg.getChat().contains("gid")) {
            p2pMessage.setFrom(joinPath(msg.getChat(), msg.getFrom()));
        } else {
            p2pMessage.setFrom(msg.isIncoming() ? msg.getFrom() : msg.getTo());
        }
        p2pMessage.setIsRecived(msg.isIncoming() ? 1 : 0);
        p2pMessage.setMsg(msg.getMsg());
        p2pMessage.setMsgId(msg.getMsgId());
        p2pMessage.setMsgInfo(msg.getMsgInfo() == null ? "" : msg.getMsgInfo());
        p2pMessage.setMsgType(msg.getMsgType().toString());
        p2pMessage.setSeen(String.valueOf(msg.isSeen() ? 1 : 0));
        p2pMessage.setDelivery(String.valueOf(msg.isDelivered() ? 1 : 0));
        p2pMessage.setTime(msg.getTime());
        p2pMessage.setFileSize(msg.getFileSize());
        p2pMessage.setTo(msg.getTo() == null ? "" : msg.getTo());

        if (msg.getFilePath() != null) {
            try {
                String filePathPathForMsgTypeVideo = "";
                // For message type ordinal 6 the file is read from FILES_DIR plus the name and
                // type from getZangiFileInfo, e.g. "doc" and "pdf" give FILES_DIR + "doc.pdf"; for
                // other types the path stays empty and getFilePath is used.
                if (msg.getMsgTypeOrdinal() == 6) {
                    filePathPathForMsgTypeVideo =
                            StoragePaths.FILES_DIR + msg.getZangiFileInfo().getFileName() + "." + msg.getZangiFileInfo().getFileType();

                }
                Logger.d("P2PLog", "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH " + filePathPathForMsgTypeVideo);
                File file = new File(filePathPathForMsgTypeVideo.isEmpty() ? msg.getFilePath() : filePathPathForMsgTypeVideo);
                String encodeBase64 = P2PMessageUtils.encodeBase64(readFileBytes(file));
                // A null encoding is stored as "", so the JSON still carries an empty string.
                p2pMessage.setData(encodeBase64 == null ? "" : encodeBase64);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        Logger.d("P2PLog", "Preparing ZMP2P for parse json " + p2pMessage.toString());
        return p2pMessage;
    }

    /**
     * Writes the decoded media under FILES_DIR and returns the same msg object. The file name is
     * fullName plus an extension chosen by type: 1 gives .jpg, 2 gives .mp4 and 4 gives .m4a. Only
     * type 6 changes the message, setting its file path, extra and remote path from the name found
     * in its msgInfo JSON.
     */
    public static ZangiMessage saveBase64Media(String data, String fullName, int msgType, ZangiMessage msg) {
        BufferedOutputStream bos;
        String result = "";

        if (msgType == 1) {
            result = fullName + ".jpg";
        } else if (msgType == 2) {
            result = fullName + ".mp4";
        } else if (msgType == 4) {
            result = fullName + ".m4a";
        } else if (msgType == 6) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                ZangiFileInfo zangiFileInfo = objectMapper.readValue(msg.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                });
                String fullFileName = zangiFileInfo.getFullFileName();
                if (isInsideFilesDir(new File(StoragePaths.FILES_DIR + fullFileName))) {
                    result = fullFileName;
                    msg.setFilePath(StoragePaths.FILES_DIR + result);
                    msg.setExtra(StoragePaths.FILES_DIR + result);
                    msg.setFileRemotePath(msg.getFrom() + "/" + msg.getMsgId());
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // For any other type, or when the type 6 name is rejected or msgInfo fails to parse,
        // result stays "" and the target is FILES_DIR itself; its canonical path lacks the
        // separator that isInsideFilesDir appends, so the method returns without writing.
        try {
            File target = new File(StoragePaths.FILES_DIR + result);
            if (!isInsideFilesDir(target)) {
                return msg;
            }
            // Decoding runs before the stream is opened, so malformed Base64 throws into the outer
            // catch without creating a file.
            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            bos = new BufferedOutputStream(new FileOutputStream(target));
            try {
                bos.write(decoded);
                bos.flush();
            } catch (IOException e) {
                bos.close();
                target.delete();
                throw e;
            } finally {
                bos.close();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return msg;
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks; if opening or reading throws, null is
     * returned instead of an exception.
     */
    public static byte[] readFileBytes(File file) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteBuffer = null;
        byte[] bytes = null;
        try {
            inputStream = new FileInputStream(file);
            byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            bytes = byteBuffer.toByteArray();
            inputStream.close();
            byteBuffer.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (byteBuffer != null) {
                    byteBuffer.close();
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return bytes;
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks, and the Base64.decode call with DEFAULT in
     * saveBase64Media accepts them.
     */
    public static String encodeBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The appended separator makes a sibling such as "files2" fail against the base "files/", and
     * it also makes the directory itself fail.
     */
    private static boolean isInsideFilesDir(File file) throws IOException {
        String base = new File(StoragePaths.FILES_DIR).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns from + "/" + chat, with the sender first.
     */
    private static String joinPath(String chat, String from) {
        String intermediatePlace = from;
        intermediatePlace += "/" + chat;
        return intermediatePlace;
    }

    /**
     * The group chats, each with its members flattened by joinMemberNames; a personal chat has no
     * group, and its messages carry it.
     */
    public static List<ZangiConversationP2P> toConversationP2Ps(List<Conversation> conversations) {
        List<ZangiConversationP2P> buffer = new ArrayList<>();
        for (Conversation el : conversations) {
            if (el.getGroup() == null) {
                continue;
            }
            ZangiConversationP2P cp2p = new ZangiConversationP2P();
            cp2p.setName(el.getName());
            cp2p.setUid(el.getUid());
            cp2p.setMembers(joinMemberNames(el.getGroup().getMembers()));
            buffer.add(cp2p);
        }
        return buffer;
    }

    /**
     * Keeps the visible conversations in their original order.
     */
    public static List<Conversation> filterVisibleConversations(List<Conversation> conversations) {
        List<Conversation> buffer = new ArrayList<>();
        for (Conversation el : conversations) {
            if (el.isVisible()) buffer.add(el);
        }
        return buffer;
    }

    /**
     * Keeps the part of each jid before its first "@", or the whole jid if it has none, and joins
     * the parts with commas, e.g. "a@x" and "b@y" give "a,b"; an empty list gives "".
     */
    public static String joinMemberNames(List<GroupMember> memberList) {
        String result = "";
        for (int i = 0; i < memberList.size(); i++) {
            String newPart = memberList.get(i).getJid();
            result += newPart.split("@")[0];
            if (i < memberList.size() - 1) result += ",";
        }
        return result;
    }

    /**
     * Reverses joinMemberNames by splitting on commas; an empty string yields a list holding one
     * empty name, and String.split drops trailing empty parts.
     */
    public static List<String> splitMemberNames(String members) {
        List<String> names = new ArrayList<>();
        String[] splitted = members.split(",");
        for (int i = 0; i < splitted.length; i++) {
            names.add(splitted[i]);
        }
        return names;
    }

    /**
     * Scans every peer of the shared P2PConnectionManager2 instance without stopping early, so the
     * last peer whose key equals the argument supplies the name; "" is returned when none match.
     */
    public static String lookupName(c_2 key) {
        List<P2PPeerEntry> peers = P2PConnectionManager2.getInstance().getPeers();
        String name = "";
        for (int i = 0; i < peers.size(); i++) {
            name = peers.get(i).getKey().equals(key) ? peers.get(i).getName() : name;
        }
        return name;
    }
}
