/*
 * Tracks how many bytes of images, videos and other files each conversation holds, keyed by the
 * conversation jid, and stores those records through the storage service's conversation size DAO.
 * Full totals come from scanning the conversation's messages (fetched with the arguments 500 and
 * 0) and summing file sizes by message type ordinal: create inserts a new record and update
 * overwrites an existing one. The public recalculate adjusts a stored record by one message's
 * size, or, when no record exists yet, starts a background thread that computes it from scratch.
 * getList gathers records for every conversation jid, creating missing ones, keeps only non-empty
 * ones and sorts them largest first.
 */
package com.zalrebex.zangj.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationSize implements Serializable {

    private static final String TAG = ConversationSize.class.getSimpleName();

    /**
     * Read with getInt in the cursor constructor; both value constructors leave it at 0.
     */
    private long id;
    private String jid;
    private long imagesSize;
    private long videosSize;
    private long filesSize;

    /**
     * Columns are looked up by name; the id is read with getInt and the three sizes with getLong.
     */
    public ConversationSize(Cursor c){
        int t_c_size = c.getColumnIndex("t_c_size_field_id");
        int jid = c.getColumnIndex("t_c_size_jid");
        int images_size = c.getColumnIndex("t_c_images_size");
        int videos_size = c.getColumnIndex("t_c_videos_size");
        int files_size = c.getColumnIndex("t_c_files_size");

        setId(c.getInt(t_c_size));
        setJid(c.getString(jid));
        setImagesSize(c.getLong(images_size));
        setVideosSize(c.getLong(videos_size));
        setFilesSize(c.getLong(files_size));
    }

    /**
     * Used only by create, which passes the result to the DAO's insert; id stays 0 here.
     */
    private ConversationSize(long imagesSize, long videosSize, long filesSize, String jid) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.jid = jid;
    }

    /**
     * Leaves id at 0 and jid null, so the result cannot be passed to update, which looks up
     * messages by jid.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
    }


    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    /**
     * Sum of the three categories, for example 100 + 200 + 50 = 350; getList filters on it and
     * sort orders by it.
     */
    public long getTotal(){
        return imagesSize + videosSize + filesSize;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return " ConversationSize { " +
                "id = '" + id + '\'' +
                ", jid = '" + jid + '\'' +
                ", imagesSize = '" + imagesSize + '\'' +
                ", videosSize = '" + videosSize + '\'' +
                ", filesSize = '" + filesSize + '\'' +
                ", total = " + getTotal() +
                '}';
    }


    /**
     * Called only after a storage lookup for jid returned no record, both by calculate and by
     * getList, and it inserts the new record before returning it.
     */
    private static ConversationSize create(String jid) {
        ConversationSize conversationSize;
        Logger.d(TAG, "CREATE  : " + jid);
        List<ZangiMessage> messages = ZangiEngine2.getInstance().getStorageService().getConversationMessages(jid, 500, 0);
        long imagesSize = 0, videosSize = 0, filesSize = 0;
        // message type ordinals: 1 = image, 2 = video, 6 = file
        for (ZangiMessage message: messages)
        {

            // Messages whose ordinal is not 1, 2 or 6 add nothing to any total.
            switch (message.getMsgTypeOrdinal())
            {
                case 1: {
                    imagesSize += message.getFileSize();
                }
                break;
                case 2: {
                    videosSize += message.getFileSize();
                }
                break;
                case 6: {
                    filesSize += message.getFileSize();
                }
                break;
            }

        }

        conversationSize = new ConversationSize(imagesSize,  videosSize,  filesSize, jid);
        addConversationSize(conversationSize);

        return conversationSize;
    }


    /**
     * Recomputes all three sums from scratch and overwrites the stored values rather than
     * adjusting them; the record's jid selects which messages are scanned.
     */
    private static void update(ConversationSize conversationSize) {
        Logger.d(TAG, "UPDATE : " +conversationSize);
        List<ZangiMessage> messages = ZangiEngine2.getInstance().getStorageService().getConversationMessages(conversationSize.getJid(), 500, 0);
        long imagesSize = 0, videosSize = 0, filesSize = 0;
        for (ZangiMessage message: messages)
        {

            switch (message.getMsgTypeOrdinal())
            {
                case 1: {
                    imagesSize += message.getFileSize();
                }
                break;
                case 2: {
                    videosSize += message.getFileSize();
                }
                break;
                case 6: {
                    filesSize += message.getFileSize();
                }
                break;
            }

        }
        conversationSize.setFilesSize(filesSize);
        conversationSize.setVideosSize(videosSize);
        conversationSize.setImagesSize(imagesSize);

        updateConversationSize(conversationSize);
    }

    /**
     * Applies one message's file size to the stored record for its chat, adding when add is true
     * and subtracting otherwise; nothing happens when the chat is null. For ordinals 1, 2 and 6
     * add is unboxed, so a null add throws NullPointerException there.
     */
    public static void recalculate(final ZangiMessage message, Boolean add) {

        Logger.d(TAG, "RECALCULATE : " + message.toString());

        if(message.getChat() != null){
            ConversationSize conversationSize = ZangiEngine2.getInstance().getStorageService().getConversationSize(message.getChat());
            // With no stored record the method returns at once without applying this message's
            // size; the background full scan builds the totals from the stored messages instead.
            if(conversationSize == null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        calculate(message.getChat());
                    }
                });
                thread.start();
                return;
            }

            switch (message.getMsgTypeOrdinal()) {
                case 1: {
                    if (add) {
                        // A negative stored value is reset to 0 before the message's size is
                        // added.
                        if(conversationSize.getImagesSize() < 0){
                            conversationSize.setImagesSize(0);
                        }
                        conversationSize.setImagesSize(conversationSize.getImagesSize() + message.getFileSize());
                    }
                    else {
                        // Subtraction never goes below 0, for example 300 - 500 stores 0 rather
                        // than -200.
                        long size = conversationSize.getImagesSize() - message.getFileSize();

                        if(size < 0){
                            conversationSize.setImagesSize(0);
                        }
                        else {
                            conversationSize.setImagesSize(size);

                        }
                    }
                    break;}
                // Videos follow the same add and clamp rules as images.
                case 2: {
                    if (add) {
                        if(conversationSize.getVideosSize() < 0){
                            conversationSize.setVideosSize(0);
                        }
                        conversationSize.setVideosSize(conversationSize.getVideosSize() + message.getFileSize());
                    }
                    else {
                        long size = conversationSize.getVideosSize() - message.getFileSize();

                        if(size < 0){
                            conversationSize.setVideosSize(0);
                        }
                        else {
                            conversationSize.setVideosSize(size);

                        }
                    }
                    break;
                }
                // Other files follow the same add and clamp rules as images.
                case 6: {
                    if (add) {
                        if(conversationSize.getFilesSize() < 0){
                            conversationSize.setFilesSize(0);
                        }
                        conversationSize.setFilesSize(conversationSize.getFilesSize() + message.getFileSize());

                    }
                    else {
                        long size = conversationSize.getFilesSize() - message.getFileSize();

                        if(size < 0){
                            conversationSize.setFilesSize(0);
                        }
                        else {
                            conversationSize.setFilesSize(size);

                        }

                    }
                    break;
                }
            }

            // Written back even when the ordinal matched no case, in which case the values are
            // unchanged.
            updateConversationSize(conversationSize);
        }
    }

    /**
     * Runs on the thread started by recalculate; it looks the record up again and then either
     * inserts a fresh record or fully rescans the existing one.
     */
    private static void calculate(final String jid) {
        Logger.d(TAG, "CALCULATE : " + jid);
            ConversationSize conversationSize = ZangiEngine2.getInstance().getStorageService().getConversationSize(jid);
            if(conversationSize == null) {
                ConversationSize.create(jid);
            }
            else {
                ConversationSize.update(conversationSize);
            }
    }

    /**
     * Each jid is looked up through the DAO's findByJid, not getConversationSize, and missing
     * records are created on the calling thread, one message scan per missing conversation. Only
     * conversations with a total above 0 are returned, largest first.
     */
    public static ArrayList<ConversationSize> getList(){
        List<String> list = ZangiEngine2.getInstance().getStorageService().getConversationJids();
        ArrayList<ConversationSize> mList = new ArrayList<>();
        for(String item : list){
            ConversationSize conversationSize = ZangiEngine2.getInstance().getStorageService().getConversationSizeDao().findByJid(item);
            if(conversationSize == null) {
                 conversationSize = create(item);
            }
            if(conversationSize.getTotal() > 0){
                mList.add(conversationSize);
            }

        }
        Logger.d(TAG, "GET LIST : " + mList.toString());

        sort(mList);
        return mList;
    }

    /**
     * Sorts the list in place by total in descending order, for example totals 10, 40, 25 become
     * 40, 25, 10; a null element compares as equal to anything.
     */
    private static void sort(List<ConversationSize> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSizes((ConversationSize) lhs, (ConversationSize) rhs);
            }

            public int compareSizes(ConversationSize f1, ConversationSize f2) {
                int result = 0;

                long l1 = 0;
                long l2 = 0;
                if (list == null || f1 == null || f2 == null) {
                    return 0;
                }
                l1 = f1.getTotal();
                l2 = f2.getTotal();
                if (l1 > l2) {
                    result = -1;
                } else if (l1 < l2) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;

            }
        });
    }

    /**
     * Adds up getTotal over the list; an empty list gives 0.
     */
    public static long getTotalSize(List<ConversationSize> conversationSizeList) {
        long size = 0;
        for (int i = 0; i < conversationSizeList.size(); ++i) {
            size += conversationSizeList.get(i).getTotal();
        }

        Logger.d(TAG, "GET TOTAL SIZE : " + size);

        return size;
    }

    private static void addConversationSize(ConversationSize conversationSize){
        ZangiEngine2.getInstance().getStorageService().getConversationSizeDao().insert(conversationSize);
    }

    /**
     * Writes the record through the DAO's update, always passing false as the second argument.
     */
    public static void updateConversationSize(ConversationSize conversationSize){
        ZangiEngine2.getInstance().getStorageService().getConversationSizeDao().update(conversationSize, false);
    }
}
