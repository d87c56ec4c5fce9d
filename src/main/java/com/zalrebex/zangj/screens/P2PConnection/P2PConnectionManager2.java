/*
 * Runs a peer-to-peer exchange of the stored chat history through the b.a.a.a.a service and
 * mirrors it in the screen that hosts it. start3 resets the shared state, queues loadMessages to
 * fill the text and media lists and the payload map, and starts a thread that registers three
 * callbacks with the service: one announces this device to each peer it is given, one prunes the
 * peer list, and one attaches a handler that decodes every incoming buffer as a control string, an
 * announcement or JSON. A device that gets "1" sends the payload and then each media message. A
 * device that gets JSON stores it through storeModel or storeMessage. Listener callbacks are
 * posted to the activity's UI thread, so the activity and the listeners must be set before start3.
 */
package com.zalrebex.zangj.screens.P2PConnection;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangj.smiley.P2PMessageUtils;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.core.contacts.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton: the service, the loaded message lists and the transfer flags live in its
 * fields, and each start3 call resets them.
 */
public class P2PConnectionManager2 {
    private static P2PConnectionManager2 instance = null;
    /**
     * The three STATE values are only passed to stateListener.onStateChanged: TRANSFERRING when a
     * "1" arrives and ABORTED when a "0" arrives. IDLE is not sent anywhere in this class.
     */
    static int STATE_IDLE = 1;
    static int STATE_TRANSFERRING = 2;
    static int STATE_ABORTED = 0;
    /**
     * Overwritten by each connection callback in start3. The media sender and sendData do not read
     * it; they take their own object from peer.b().
     */
    b.a.a.a.a.a_2 connection;
    private ProgressListener progressListener;
    private ServiceListener serviceListener;
    private PeerListener peerListener;
    private SendListener sendListener;
    private FinishListener finishListener;
    private TimeoutListener timeoutListener;
    /**
     * Running count of received messages, reset to 0 in start3. Both storeModel and the
     * per-message JSON branch add to it, and the count is passed to onDownloadProgress.
     */
    private int uploadedCount;
    private volatile b.a.a.a.a.b.c.e_2 wlanModule;
    private volatile b.a.a.a.a.b_2 p2pService;
    /**
     * Peer of the current transfer, set when a "1" or any JSON arrives. When a peer is pruned, its
     * a() key is compared with this one's to detect that the transfer partner is gone.
     */
    private b.a.a.a.a.c_2 remoteConnection;
    private TransferFragment transferFragment;
    private Activity activity = null;
    /**
     * Set to true on the UI thread once the transfer fragment is added, and cleared by stop.
     * Progress callbacks fire only while it is true, and the timeout on peer loss needs it.
     */
    private boolean transferActive;
    private StateListener stateListener;
    /**
     * Recreated as false on each start3 and set to true once a peer announcement is accepted.
     * Until then, "2" requests are dropped without calling the listener.
     */
    private AtomicBoolean ready;
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Filled by loadMessages, which splits every stored message by getMsgTypeOrdinal: ordinal 0
     * goes to textMessages and any other ordinal goes to mediaMessages. Text messages travel
     * inside the payload JSON; media messages are sent one by one after it.
     */
    private volatile List<ZangiMessage> textMessages;
    private volatile List<ZangiMessage> mediaMessages;
    /**
     * Changed only inside runOnUiThread blocks, and the same list object is handed to peerListener
     * each time.
     */
    private volatile ArrayList<P2PPeerEntry> peers = new ArrayList<>();
    /**
     * Serialized to JSON and sent as one buffer. start3 puts "conversations" in it, and
     * loadMessages adds "messages" (text only) and "messageCount" (text plus media) once its
     * background step has run.
     */
    private Map<String, Object> payload = new HashMap<>();
    public StopCallback stopCallback;

    /**
     * Set to true when a timeout is reported and reset by start3. The media sender skips sending
     * only when this and transferActive are both true.
     */
    private boolean stopped = false;

    private P2PConnectionManager2() {
    }

    public static P2PConnectionManager2 getInstance() {
        // Creates the instance on first use and returns the same object on every later call.
        return instance == null ? (instance = new P2PConnectionManager2()) : instance;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setTimeoutListener(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public void setSendListener(SendListener sendListener) {
        this.sendListener = sendListener;
    }

    public void setStopCallback(StopCallback stopCallback) {
        this.stopCallback = stopCallback;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPeerListener(PeerListener peerListener) {
        this.peerListener = peerListener;
    }

    public List<P2PPeerEntry> getPeers() {
        return peers;
    }

    /**
     * Entry point of a session. It must be called after setActivity and the listeners are set:
     * serviceListener is called directly here, and the others are called from the callbacks
     * without checks. If an exception is thrown before the thread starts, it is caught below and
     * only printed, so no service thread runs.
     */
    public void start3() {
        try {
            // The installed callback ignores its flag and always calls stop.
            setStopCallback((P2PConnectionManager2.StopCallback) reqeusted -> stop());
            ready = new AtomicBoolean();
            ready.set(false);
            textMessages = new ArrayList<>();
            mediaMessages = new ArrayList<>();
            transferFragment = new TransferFragment();
            uploadedCount = 0;
            transferActive = false;
            stopped = false;

            // Conversations are filtered by P2PMessageUtils before conversion, and this happens
            // synchronously on the caller's thread, before loadMessages queues the message lookup.
            payload.put("conversations", P2PMessageUtils.toConversationP2Ps(P2PMessageUtils.filterVisibleConversations(ZangiEngine.getInstance2().getStorageService().getConversations())));

            peers.clear();
            wlanModule = new b.a.a.a.a.b.c.e_2("wlanModule");
            // The new service is built around a list holding only wlanModule and gets its own
            // single-thread executor. Each start3 replaces the previous instances without calling
            // anything on them here.
            p2pService = new b.a.a.a.a.b_2(Collections.singletonList(wlanModule), Executors.newSingleThreadExecutor());
            // Reports false to the listener; stop reports true. The listener is not null-checked
            // here, so it must be set first.
            serviceListener.onServiceChanged(false);
            Logger.d("P2PLog", "Starting P2P Service");

            // Runs asynchronously, so the lists and the payload may still be empty when the first
            // peer messages arrive.
            loadMessages();

            // The service registration runs on its own thread. Any Throwable from it is only
            // logged, and the callbacks then never fire.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first callback announces this device to every peer it receives. The
                        // announcement is the device id plus "/1", which the receiving side parses
                        // in the last branch below, and call is false so no send listener fires.
                        p2pService.a(new b.a.a.a.a.b_2.b_3() {
                            @Override
                            public void a(b.a.a.a.a.c_2 peerKey) {
                                sendData(peerKey, getDeviceId() + "/1", false);
                            }
                        }, new b.a.a.a.a.b_2.c_2() {
                            // The second callback gets a peer and removes every list entry whose
                            // a() key equals that peer's key. If that peer is the current transfer
                            // partner while a transfer is active, it calls c() on the service and
                            // reports a timeout.
                            @Override
                            public void a(final b.a.a.a.a.c_2 peer1) {
                                activity.runOnUiThread(() -> {
                                    // The i-- keeps the index on the element that moved into the
                                    // freed slot. For entries [A, A, B] with A removed, i goes 0,
                                    // -1, 0 and then 1, so both A entries go and B stays.
                                    for (int i = 0; i < peers.size(); i++) {
                                        if (peers.get(i).getPeer().a().equals(peer1.a()))
                                            peers.remove(i--);
                                    }
                                    peerListener.onPeersUpdated(peers);
                                });
                                // Runs on the callback thread, not in the UI block above, so this
                                // check may run before the list has been pruned.
                                if (remoteConnection != null) {
                                    try {
                                        if (peer1.a().equals(remoteConnection.a())) {
                                            // Only a registered timeoutListener together with an
                                            // active transfer leads to the service call and
                                            // onTimeout. stopped is set on the UI thread after the
                                            // listener returns.
                                            if (timeoutListener != null && transferActive) {
                                                p2pService.c();
                                                Logger.d("P2PLog", "Stoping Stoping Stoping Stoping Stoping " + p2pService.a().toString());
                                                activity.runOnUiThread(() -> {
                                                    timeoutListener.onTimeout();
                                                    stopped = true;
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.d("P2PLog", "Peer remove exception");
                                    }
                                }
                            }
                        }, new b.a.a.a.a.b_2.a_2() {
                            // The third callback keeps the given peerKey in connection and
                            // registers a handler on it. For each channel that handler receives,
                            // it attaches the data handler below, which is bound to the peer
                            // passed here.
                            @Override
                            public void a(final b.a.a.a.a.c_2 peer, b.a.a.a.a.a_2 peerKey) {
                                connection = peerKey;
                                peerKey.a(new b.a.a.a.a.a_2.f() {
                                    @Override
                                    public void a(b.a.a.a.a.a_2 link, b.a.a.a.a.a.c_2 channel) {
                                        channel.a(new b.a.a.a.a.a.c_2.a_2() {
                                            // Control messages are "2", "1", "0" and "finish"; other data is JSON or a peer's "<id>/<n>" announcement
                                            @Override
                                            public void a(b.a.a.a.a.a.c_2 source, ByteBuffer byteBuffer) {
                                                // Each buffer is decoded as UTF-8 and treated as one
                                                // complete message. The literal control strings are
                                                // tested before the JSON check, so they never reach
                                                // it.
                                                final String data = charset.decode(byteBuffer).toString();
                                                Logger.d("P2PLog", "Incoming Transfer Handler " + data);
                                                // A "2" becomes a transfer request for the UI, with
                                                // the name from P2PMessageUtils.lookupName, but only
                                                // after some peer announcement has set ready.
                                                if (data.equals("2")) {
                                                    activity.runOnUiThread(() -> {
                                                        if (ready.get()) {
                                                            peerListener.onTransferRequest(peer, P2PMessageUtils.lookupName(peer));
                                                        }
                                                    });
                                                } else if (data.equals("1")) {
                                                    // A "1" makes this device the sender. The fragment
                                                    // is shown with receiving false and a message count
                                                    // of text plus media, the search list and transfer
                                                    // row are hidden, and transferActive is set once the
                                                    // fragment is added.
                                                    remoteConnection = peer;
                                                    activity.runOnUiThread(() -> {
                                                        stateListener.onStateChanged(STATE_TRANSFERRING);
                                                        transferFragment.setMessageCount(textMessages.size() + mediaMessages.size());
                                                        transferFragment.setPeerName(P2PMessageUtils.lookupName(peer));
                                                        transferFragment.setPeer(peer);
                                                        transferFragment.setReceiving(false);
                                                        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                        activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                        activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                        fragmentTransaction.add(R.id.data_transfer_container, transferFragment);
                                                        fragmentTransaction.commitAllowingStateLoss();
                                                        transferActive = true;
                                                    });
                                                    setSendListener(new SendListener() {
                                                        @Override
                                                        public void onSendComplete() {
                                                            new Thread(() -> {
                                                                // Sending is skipped only when stopped and
                                                                // transferActive are both true, or when the media
                                                                // list was never created.
                                                                if (mediaMessages != null && (!stopped || !transferActive)) {
                                                                    Logger.d("P2PLog", "Starting transfer media");
                                                                    // Each send takes a fresh object from peer.b() and
                                                                    // writes the buffers on it in list order on this
                                                                    // background thread.
                                                                    b.a.a.a.a.a_2 connection = peer.b();
                                                                    int count = 0;
                                                                    if (textMessages != null) {
                                                                        // Progress continues the count after the text
                                                                        // messages: with 4 text and 3 media messages, count
                                                                        // starts at 5 and reports 5, 6, 7. With no text list
                                                                        // it starts at 0.
                                                                        count = textMessages.size() + 1;
                                                                    }
                                                                    for (int i = 0; i < mediaMessages.size(); i++) {
                                                                        Logger.d("P2PLog", "Now sending media " + mediaMessages.get(i).getMsgType().toString() + " Upload state " + count);
                                                                        String mediaData = P2PMessageUtils.toJson(P2PMessageUtils.toP2PMessage(mediaMessages.get(i)));
                                                                        // The buffer is written straight away, with no
                                                                        // completion callback, so each message's progress is
                                                                        // posted right after it is written.
                                                                        connection.a(toBuffer(mediaData));
                                                                        int finalCount = count;
                                                                        activity.runOnUiThread(() -> {
                                                                            if (transferActive) {
                                                                                progressListener.onUploadProgress(finalCount);
                                                                            }
                                                                        });
                                                                        count++;
                                                                    }
                                                                    // the peer ends its transfer on "finish", after the last message
                                                                    connection.a(toBuffer("finish"));
                                                                }
                                                            }, "Sending Messages Thread").start();
                                                        }
                                                    });
                                                    // the listener is set first, as the payload's send may complete at once
                                                    sendData(peer, P2PMessageUtils.toJson(payload), true);
                                                } else if (data.equals("0")) {
                                                    // A "0" only reports STATE_ABORTED; it does not
                                                    // touch transferActive or the service.
                                                    activity.runOnUiThread(() -> {
                                                        stateListener.onStateChanged(STATE_ABORTED);
                                                        Logger.d("P2PLog", "Transfer aborted by user");
                                                    });
                                                } else if (P2PMessageUtils.isValidJson(data)) {
                                                    // Any valid JSON marks the sender as the transfer
                                                    // partner before it is parsed.
                                                    remoteConnection = peer;
                                                    JsonModel model = P2PMessageUtils.parseJsonModel(data);
                                                    // A parsed model arriving while no transfer is
                                                    // active starts the receiving side. Any later JSON,
                                                    // or a model arriving during a transfer, is handled
                                                    // as a single message in the else branch.
                                                    if (model != null && !transferActive) {
                                                        activity.runOnUiThread(() -> {
                                                            transferFragment.setPeerName(P2PMessageUtils.lookupName(peer));
                                                            transferFragment.setReceiving(true);
                                                            transferFragment.setPeer(peer);
                                                            transferFragment.setMessageCount(model.getMessageCount());
                                                            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                            activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                            activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                            fragmentTransaction.add(R.id.data_transfer_container, transferFragment);
                                                            fragmentTransaction.commitAllowingStateLoss();
                                                            transferActive = true;
                                                        });
                                                        // Called on the callback thread, while the UI block
                                                        // above may not have run yet. storeModel's progress
                                                        // posts check transferActive at the time they run.
                                                        storeModel(model);
                                                    } else {
                                                        // The count is raised before the UI post, so the
                                                        // listener sees the value current when the post
                                                        // runs, which may already include later messages.
                                                        uploadedCount++;
                                                        activity.runOnUiThread(() -> {
                                                            try {
                                                                if (progressListener != null && transferActive) {
                                                                    progressListener.onDownloadProgress(uploadedCount);
                                                                }
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        });
                                                        // A null result from parsing is dropped by
                                                        // storeMessage without any error.
                                                        storeMessage(P2PMessageUtils.parseZangiMessageP2P(data));
                                                    }

                                                } else if (data.equals("finish")) {
                                                    // The finish is forwarded only during an active
                                                    // transfer and with a listener set; otherwise it is
                                                    // ignored.
                                                    if (transferActive && finishListener != null) {
                                                        activity.runOnUiThread(() -> {
                                                            finishListener.onFinish();
                                                        });
                                                        Logger.d("P2PLog", "Reciving Finish");
                                                    }
                                                } else if (!data.contains(getDeviceId())) {
                                                    // Any remaining text that does not contain this
                                                    // device's id is read as an "<id>/<n>" announcement.
                                                    // For "u1/1", the state is 1, so the peer is added
                                                    // under the name "u1" and ready is set. For "u1/2",
                                                    // onError fires. For text without a slash, index 1
                                                    // throws and the catch reports a timeout.
                                                    try {
                                                        String arrayData[] = data.split("/");
                                                        int state = Integer.parseInt(arrayData[1]);
                                                        if (state > Integer.parseInt("1")) {
                                                            activity.runOnUiThread(() -> {
                                                                peerListener.onError();
                                                            });
                                                        } else {
                                                            String name = arrayData[0];
                                                            activity.runOnUiThread(() -> {
                                                                peers.add(new P2PPeerEntry(peer, name));
                                                                ready.set(true);
                                                                peerListener.onPeersUpdated(peers);
                                                            });
                                                        }
                                                    } catch (Exception err) {
                                                        // A malformed announcement is reported as a timeout
                                                        // and sets stopped. Failures inside the listener are
                                                        // only logged.
                                                        Logger.d("P2PLog", "Number Checking time exception");
                                                        if (activity != null) {
                                                            activity.runOnUiThread(() -> {
                                                                try {
                                                                    timeoutListener.onTimeout();
                                                                    stopped = true;
                                                                } catch (Exception e) {
                                                                    Logger.d("connectionTimeError interface error",e.getMessage());
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } catch (Throwable t) {
                        Logger.d("P2PLog", t.getMessage());
                    }
                }
            }).start();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Wraps the string's bytes from String.getBytes() in a new buffer for a single write.
     */
    synchronized ByteBuffer toBuffer(String data) {
        return ByteBuffer.wrap(data.getBytes());
    }

    /**
     * Reads all stored messages off the UI thread and splits them into the text and media lists.
     * It then adds the messages and count to payload, and stores the same map back on the UI
     * thread in onPostExecute.
     */
    private synchronized void loadMessages() {
        new AsyncTask<Void, Void, Map<String, Object>>() {

            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                Map<String, Object> result = null;
                List<ZangiMessage> conversationEntities = ZangiEngine
                        .getInstance2()
                        .getStorageService()
                        .getAllMessages();
                // The lists are null only before start3 has created them; in that case result
                // stays null and storePayload leaves payload unchanged.
                if (textMessages != null && mediaMessages != null) {

                    for (int i = 0; i < conversationEntities.size(); i++) {
                        if (conversationEntities.get(i).getMsgTypeOrdinal() == 0) {
                            textMessages.add(conversationEntities.get(i));
                        } else {
                            mediaMessages.add(conversationEntities.get(i));
                        }
                    }
                    // Only text messages go into the payload. For 10 text and 4 media messages,
                    // "messages" holds 10 entries and "messageCount" is 14, which the receiver
                    // uses as its total.
                    payload.put("messages", P2PMessageUtils.toP2PMessages(textMessages));
                    payload.put("messageCount", textMessages.size() + mediaMessages.size());
                    result = payload;

                }
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> listHashMap) {
                // result is the payload map itself, so this assignment keeps the same object and
                // only guards against null.
                storePayload(listHashMap);
            }

            protected void storePayload(Map<String, Object> value) {
                if (value != null) {
                    payload = value;
                }
            }
        }.execute();
    }

    /**
     * Writes one string to a peer on a new thread per call. When call is true, the send listener
     * is notified from the callback registered on the write. Failures, including a null peer
     * connection, are only logged.
     */
    public synchronized void sendData(final b.a.a.a.a.c_2 peer, final String data, final boolean call) {
        new Thread(() -> {
            try {
                b.a.a.a.a.a_2 connection = peer.b();
                Logger.d("P2PLog", "Connection with " + peer.a() + " " + connection.a());
                connection.a(toBuffer(data))
                        .a(new b.a.a.a.a.a.g.b_2() {
                            @Override
                            public void a(b.a.a.a.a.a.g frame) {
                                // sendListener is read when the callback fires, not when sendData
                                // was called, so a listener set later still receives it.
                                if (sendListener != null && call) {
                                    sendListener.onSendComplete();
                                    Logger.d("P2PLog", "Complete to sending hashmap");
                                }
                            }
                        });
            } catch (Exception err) {
                Logger.d("P2PLog", "Sending data exception " + err.getMessage());
            }

        }).start();
    }


    /**
     * Clears transferActive at once so that pending UI progress posts stop reporting. The call on
     * the service runs on a background thread, and serviceListener then gets true on the UI
     * thread.
     */
    public void stop() {
        transferActive = false;
        new Thread(() -> {
            try {
                // Without a prior start3, p2pService is null, and this thread does nothing beyond
                // the flag cleared above.
                if (p2pService != null) {
                    p2pService.c();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (serviceListener != null) {
                                serviceListener.onServiceChanged(true);
                            }
                        });
                    }
                    Logger.d("P2PLog", "Stop P2P Service");
                }
            } catch (Exception err) {
                // The listener is told true even when the service call throws, so the screen gets
                // the same signal on failure.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (serviceListener != null) {
                            serviceListener.onServiceChanged(true);
                        }
                    });
                }
                err.printStackTrace();
            }
        }).start();
    }

    /**
     * The id used in outgoing announcements and in the check that filters out incoming text
     * containing it, taken from ContactUtils.getNumber and formatted by
     * DimensionUtils.formatNumber.
     */
    private synchronized String getDeviceId() {
        return DimensionUtils.formatNumber(ContactUtils.getNumber(""));
    }

    /**
     * Stores a received payload: it rebuilds each conversation with a uid as a group chat, then
     * converts and saves every text message. The whole call holds the instance lock, which it
     * shares with sendData, loadMessages and storeMessage.
     */
    public synchronized void storeModel(JsonModel model) {

        if (model.getConversations() != null) {
            for (ZangiConversationP2P p : model.getConversations()) {
                // Conversations without a uid are skipped. For the others, the stored conversation
                // looked up by that uid is expected to exist, because its fields are set without a
                // check.
                if (p.getUid() != null) {
                    Conversation conversationEntity = ZangiEngine.getInstance2().getStorageService().getConversationByUid(p.getUid());
                    conversationEntity.setName(p.getName());
                    conversationEntity.setUid(p.getUid());
                    GroupChat info = new GroupChat();
                    info.setName(p.getName());
                    info.setTitle(p.getName());
                    info.setId(conversationEntity.getId());
                    // Each member gets the GROUP_USER role and both the group uid and the stored
                    // conversation's id, so the members link to the saved GroupChat.
                    List<String> memberRecIds = P2PMessageUtils.splitMemberNames(p.getMembers());

                    for (int i = 0; i < memberRecIds.size(); i++) {
                        GroupMember member = new GroupMember(memberRecIds.get(i), GroupMember.GroupMemberRole.GROUP_USER);
                        member.setGroupUid(p.getUid());
                        member.setGroupId(info.getId());
                        info.addMember(member);
                    }

                    info.setUid(p.getUid());
                    info.setTitle(p.getName());
                    conversationEntity.setGroupChat(info);
                    // The group chat is saved before the conversation that refers to it.
                    ZangiEngine.getInstance2().getStorageService().saveGroupChat(info);
                    ZangiEngine.getInstance2().getStorageService().saveConversation(conversationEntity);
                }
            }
        }


        if (model.getMessages() != null) {
            for (int i = 0; i < model.getMessages().size(); i++) {

                ZangiMessageP2P messageP2P = model.getMessages().get(i);
                ZangiMessage message = new ZangiMessage();
                // Delivery is a numeric string: "1" means delivered, any other number means not
                // delivered, and a non-number throws out of storeModel, which has no catch of its
                // own.
                if (messageP2P.getDelivery() != null) {
                    message.setDelivered(Integer.parseInt(messageP2P.getDelivery()) == 1);
                }
                message.setFileSize(messageP2P.getFileSize());
                // A sender of "u1/g7" is split into from and to "u1" with chat "g7". Without a
                // slash, all three use chat, or from when chat is null.
                if (messageP2P.getFrom().contains("/")) {
                    message.setFrom(messageP2P.getFrom().split("/")[0]);
                    message.setTo(messageP2P.getFrom().split("/")[0]);
                    message.setChat(messageP2P.getFrom().split("/")[1]);
                } else {
                    message.setFrom(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                    message.setTo(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                    message.setChat(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                }
                // Raised once per message, so with the header's count the progress runs from 1 to
                // the number of payload messages.
                uploadedCount++;
		
                activity.runOnUiThread(() -> {
                    try {
                        if (progressListener != null && transferActive) {
                            progressListener.onDownloadProgress(uploadedCount);
                        }
                    } catch (Exception err) {
                        Logger.d("P2PLog", "Exception uploadDownloadListener" + err.getMessage());
                    }
                });
                // The incoming flag is true only when getIsRecived() returns 1.
                message.setIncoming(messageP2P.getIsRecived() == 1);
                message.setMsg(messageP2P.getMsg());
                message.setMsgId(messageP2P.getMsgId());
                message.setMsgType(messageP2P.getMsgType());
                // seen must parse as an integer; anything else throws here.
                message.setSeen(Integer.parseInt(messageP2P.getSeen()) == 1);
                message.setTime(messageP2P.getTime());
                if (!message.isIncoming()) {
                    // Only outgoing messages get a status: 3 when delivery is "1", and 2
                    // otherwise, including when it is null.
                    message.setStatus(messageP2P.getDelivery() != null && Integer.parseInt(messageP2P.getDelivery()) == 1 ? 3 : 2);
                }
                // Each message gets its own info record with -1 in the smile, link and width
                // fields. The record is saved before the message and attached to it.
                ZangiMessageInfo messageInfo = new ZangiMessageInfo();
                messageInfo.setHasSmile(-1);
                messageInfo.setHasLink(-1);
                messageInfo.setMsgId(message.getMsgId());
                messageInfo.setlWidth(-1);
                messageInfo.setWidth(-1);
                ZangiEngine2.getInstance().getAccountService().saveMessageInfo(messageInfo);
                message.setZangiMessageInfo(messageInfo);
                Logger.d("P2PLog", "Storing zangi message " + messageP2P.toString());
                ZangiEngine2.getInstance().getAccountService().saveMessage(message);
            }
        }
    }

    /**
     * Converts one received message, media included, and saves it. Any exception during conversion
     * or saving is logged and that message is dropped.
     */
    private synchronized void storeMessage(ZangiMessageP2P messageP2P) {
        if (messageP2P != null) {
            try {
                ZangiMessage message = new ZangiMessage();
                // chat always falls back to from when absent. Unlike storeModel, a "u1/g7" sender
                // does not change chat here.
                message.setChat(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                if (messageP2P.getDelivery() != null) {
                    message.setDelivered(Integer.parseInt(messageP2P.getDelivery()) == 1);
                }
                message.setFileSize(messageP2P.getFileSize());
                if (messageP2P.getFrom().contains("/")) {
                    message.setFrom(messageP2P.getFrom().split("/")[0]);
                    message.setTo(messageP2P.getFrom().split("/")[0]);
                } else {
                    message.setFrom(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                    message.setTo(messageP2P.getChat() == null ? messageP2P.getFrom() : messageP2P.getChat());
                }
                message.setIncoming(messageP2P.getIsRecived() == 1);
                message.setMsg(messageP2P.getMsg());
                message.setMsgId(messageP2P.getMsgId());

                // For IMAGE and VOICE types, msgInfo is not copied. A VOICE message instead gets
                // byte data built from msgInfo, or the default byte data when msgInfo has fewer
                // than 2 bytes.
                if (messageP2P.getMsgType().equalsIgnoreCase("IMAGE") || messageP2P.getMsgType().equalsIgnoreCase("VOICE")) {
                    if (messageP2P.getMsgType().equalsIgnoreCase("VOICE")) {
                        if (messageP2P.getMsgInfo().getBytes().length < 2) {
                            message.setByteData(ContactUtils.defaultByteData());
                        } else {
                            message.setByteData(ContactUtils.toByteData(messageP2P.getMsgInfo()));
                        }
                    }
                } else {
                    message.setMsgInfo(messageP2P.getMsgInfo());
                }

                message.setMsgType(messageP2P.getMsgType());

                message.setSeen(Integer.parseInt(messageP2P.getSeen()) == 1);
                message.setTime(messageP2P.getTime());
                // For ordinals 1, 4 and 6, the base64 data is handed to saveBase64Media, and the
                // message it returns replaces the one built so far, whatever the incoming flag.
                if (message.isIncoming() && (message.getMsgTypeOrdinal() == 1 || message.getMsgTypeOrdinal() == 6 || message.getMsgTypeOrdinal() == 4)) {
                    message = P2PMessageUtils.saveBase64Media(messageP2P.getData(), messageP2P.getMsgId(), message.getMsgTypeOrdinal(), message);
                } else if (!message.isIncoming() && (message.getMsgTypeOrdinal() == 1 || message.getMsgTypeOrdinal() == 6 || message.getMsgTypeOrdinal() == 4)) {
                    message = P2PMessageUtils.saveBase64Media(messageP2P.getData(), messageP2P.getMsgId(), message.getMsgTypeOrdinal(), message);
                }
                // Same status rule as in storeModel: 3 when delivery is "1", otherwise 2.
                if (!message.isIncoming()) {
                    message.setStatus(messageP2P.getDelivery() != null && Integer.parseInt(messageP2P.getDelivery()) == 1 ? 3 : 2);
                }

                // For ordinal 3, the finished message is also passed to handleFileMessage on the
                // application's main executor. That runs apart from, and possibly after, the save
                // below.
                if (message.getMsgTypeOrdinal() == 3) {
                    ZangiMessage fileMessage = message;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            ZangiEngine2.getInstance().getAccountService().handleFileMessage(fileMessage);
                        }
                    };
                    // fileMessage is a final copy of the reference, because the anonymous Runnable
                    // cannot capture the reassigned message variable.
                    ZangiApplication.getMainExecutorService().execute(runnable);
                }
                ZangiMessageInfo messageInfo = new ZangiMessageInfo();
                messageInfo.setHasSmile(-1);
                messageInfo.setHasLink(-1);
                messageInfo.setMsgId(message.getMsgId());
                messageInfo.setlWidth(-1);
                messageInfo.setWidth(-1);
                ZangiEngine2.getInstance().getAccountService().saveMessageInfo(messageInfo);
                message.setZangiMessageInfo(messageInfo);
                Logger.d("P2PLog", "Storing zangi message " + messageP2P.toString());
                ZangiEngine2.getInstance().getAccountService().saveMessage(message);
            } catch (Exception err) {
                Logger.d("P2PLog", "Storing time crash " + err.getMessage());
            }
        }
    }

    /**
     * Called on the UI thread when a "finish" arrives during an active transfer.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Receives false when start3 builds the service and true when stop completes or fails.
     */
    public interface ServiceListener {
        void onServiceChanged(boolean service);
    }

    public interface SendListener {
        void onSendComplete();
    }

    /**
     * onPeersUpdated receives the shared peer list itself. onError fires for an announcement whose
     * state number is above 1. onTransferRequest fires for a "2" once ready is set.
     */
    public interface PeerListener {
        void onPeersUpdated(ArrayList<P2PPeerEntry> peers);

        void onError();

        void onTransferRequest(b.a.a.a.a.c_2 peer, String name);
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

    public interface StopCallback {
        void onStopRequested(boolean requested);
    }
    /**
     * onUploadProgress counts on the sending side, starting after the text messages.
     * onDownloadProgress carries the running uploadedCount on the receiving side.
     */
    public interface ProgressListener {
        void onUploadProgress(int count);

        void onDownloadProgress(int count);
    }

    /**
     * Fired on peer loss during a transfer and on malformed announcements; in both cases stopped
     * is set after it returns.
     */
    public interface TimeoutListener {
        void onTimeout();
    }
}
