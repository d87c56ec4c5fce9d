package com.zalrebex.zangj.screens;

import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.smiley.TimeFormatter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@d.j_2(a = "\0>\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u000b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u000f\n\u0002\u0010\u0002\n\u0002\b\u0007\n\u0002\u0010 \n\u0002\b\t\u0018\u00002\u00020\u0001:\u0001-B\u0015\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0005J\u000e\u0010\u001c\u001a\u00020\u001d2\u0006\u0010\u001e\u001a\u00020\bJ\u0015\u0010\u001f\u001a\u00020\u001d2\b\u0010 \u001a\u0004\u0018\u00010\u000b\u00a2\u0006\u0002\u0010!J\u000e\u0010\"\u001a\u00020\u00032\u0006\u0010#\u001a\u00020\bJ\u0016\u0010\"\u001a\u00020\u00032\f\u0010$\u001a\b\u0012\u0004\u0012\u00020\b0%H\u0002J\u0006\u0010&\u001a\u00020\u0003J\u0006\u0010'\u001a\u00020\u001dJ\b\u0010(\u001a\u00020\u001dH\u0002J\u0014\u0010)\u001a\u00020\u00032\f\u0010$\u001a\b\u0012\u0004\u0012\u00020\b0%J\u0006\u0010*\u001a\u00020\u0003J\u000e\u0010+\u001a\u00020\u001d2\u0006\u0010\u001e\u001a\u00020\bJ\u0015\u0010,\u001a\u00020\u001d2\b\u0010 \u001a\u0004\u0018\u00010\u000b\u00a2\u0006\u0002\u0010!R\"\u0010\u0006\u001a\u0016\u0012\u0004\u0012\u00020\b\u0018\u00010\u0007j\n\u0012\u0004\u0012\u00020\b\u0018\u0001`\tX\u0082\u000e\u00a2\u0006\u0002\n\0R\"\u0010\n\u001a\u0016\u0012\u0004\u0012\u00020\u000b\u0018\u00010\u0007j\n\u0012\u0004\u0012\u00020\u000b\u0018\u0001`\tX\u0082\u000e\u00a2\u0006\u0002\n\0R\u001c\u0010\f\u001a\u0004\u0018\u00010\rX\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000e\u0010\u000f\"\u0004\b\u0010\u0010\u0011R\u001a\u0010\u0012\u001a\u00020\u0003X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0012\u0010\u0013\"\u0004\b\u0014\u0010\u0015R\u000e\u0010\u0016\u001a\u00020\u0003X\u0082\u000e\u00a2\u0006\u0002\n\0R!\u0010\u0017\u001a\u0012\u0012\u0004\u0012\u00020\b0\u0007j\b\u0012\u0004\u0012\u00020\b`\t8F\u00a2\u0006\u0006\u001a\u0004\b\u0018\u0010\u0019R!\u0010\u001a\u001a\u0012\u0012\u0004\u0012\u00020\u000b0\u0007j\b\u0012\u0004\u0012\u00020\u000b`\t8F\u00a2\u0006\u0006\u001a\u0004\b\u001b\u0010\u0019\u00a8\u0006.", b = {"Lcom/zalrebex/zangj/screens/ConversationSelectionManager;",
        "", "_isGroup", "", "_isPersonal", "(ZZ)V", "_selectedMessages", "Ljava/util/ArrayList;",
        "Lcom/zalrebex/zangj/core/model/sms/ZangiMessage;", "Lkotlin/collections/ArrayList;", "_selectedMessagesTypes", "",
        "delegate", "Lcom/zalrebex/zangj/screens/ConversationSelectionManager$ConversationSelectionManager;",
        "getDelegate", "()Lcom/zalrebex/zangj/screens/ConversationSelectionManager$ConversationSelectionManager;",
        "setDelegate", "(Lcom/zalrebex/zangj/screens/ConversationSelectionManager$ConversationSelectionManager;)V",
        "isGroup", "()Z", "setGroup", "(Z)V", "isPersonal", "selectedMessages", "getSelectedMessages",
        "()Ljava/util/ArrayList;", "selectedMessagesTypes", "getSelectedMessagesTypes", "addItem", "",
        "_currentMessage", "addType", "_type", "(Ljava/lang/Integer;)V", "canDeleteEverywhere", "zangiMessage",
        "zangiMessageList", "", "canDeleteEverywhereSelectedMessages", "clearSelectedMessages",
        "computeFunctionalityBasedOnTypes", "hasIncomingMessage", "isEmpty", "removeItem", "removeType",
        "ConversationSelectionManager", "zangi_release"})
public final class SelectionManager {
    private SelectionListener delegate;
    private ArrayList<Integer> selectedMessagesTypes;
    private ArrayList<ZangiMessage> selectedMessages;
    private boolean isGroupFlag;
    private boolean isPersonal;

    public final boolean isGroup() {
        return this.isGroupFlag;
    }

    public final void setDelegate(SelectionListener delegate) {
        this.delegate = delegate;
    }

    public final ArrayList<Integer> getSelectedMessagesTypes() {
        if(this.selectedMessagesTypes == null) {
            this.selectedMessagesTypes = new ArrayList();
        }

        ArrayList types = this.selectedMessagesTypes;
        if(this.selectedMessagesTypes == null) {
            Intrinsics.throwNpe();
        }

        return types;
    }

    public final ArrayList<ZangiMessage> getSelectedMessages() {
        if(this.selectedMessages == null) {
            this.selectedMessages = new ArrayList();
        }

        ArrayList messages = this.selectedMessages;
        if(this.selectedMessages == null) {
            Intrinsics.throwNpe();
        }

        return messages;
    }

    public final void clearSelectedMessages() {
        this.getSelectedMessages().clear();
        this.getSelectedMessagesTypes().clear();
        SelectionListener listener = this.delegate;
        if(this.delegate != null) {
            listener.selectionSizeChanged(this.getSelectedMessages().size());
        }

        listener = this.delegate;
        if(this.delegate != null) {
            listener.messagesTypesChanged(false);
        }

    }

    public final void removeItem(ZangiMessage _currentMessage) {
        Intrinsics.checkParameterIsNotNull(_currentMessage, "_currentMessage");
        this.getSelectedMessages().remove(_currentMessage);
        this.removeType(Integer.valueOf(_currentMessage.getMsgTypeOrdinal()));
        SelectionListener listener = this.delegate;
        if(this.delegate != null) {
            listener.selectionSizeChanged(this.getSelectedMessages().size());
        }

    }

    public final void addItem(ZangiMessage _currentMessage) {
        Intrinsics.checkParameterIsNotNull(_currentMessage, "_currentMessage");
        this.getSelectedMessages().add(_currentMessage);
        this.addType(Integer.valueOf(_currentMessage.getMsgTypeOrdinal()));
        SelectionListener listener = this.delegate;
        if(this.delegate != null) {
            listener.selectionSizeChanged(this.getSelectedMessages().size());
        }

    }

    private final void computeFunctionalityBasedOnTypes() {
        if(!this.getSelectedMessagesTypes().contains(Integer.valueOf(3)) && !this.getSelectedMessagesTypes().contains(Integer.valueOf(1)) && !this.getSelectedMessagesTypes().contains(Integer.valueOf(2)) && !this.getSelectedMessagesTypes().contains(Integer.valueOf(5)) && !this.getSelectedMessagesTypes().contains(Integer.valueOf(6)) && !this.getSelectedMessagesTypes().contains(Integer.valueOf(4))) {
            SelectionListener listener = this.delegate;
            if(this.delegate != null) {
                listener.messagesTypesChanged(false);
            }
        } else {
            SelectionListener listener = this.delegate;
            if(this.delegate != null) {
                listener.messagesTypesChanged(true);
            }
        }

    }

    public final boolean hasIncomingMessage(List<? extends ZangiMessage> zangiMessageList) {
        Intrinsics.checkParameterIsNotNull(zangiMessageList, "zangiMessageList");
        Iterator iterator = zangiMessageList.iterator();

        ZangiMessage message;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            Object next = iterator.next();
            message = (ZangiMessage)next;
        } while(!message.isIncoming());

        return true;
    }

    private final boolean canDeleteEverywhereSelectedMessages(List<? extends ZangiMessage> messages) {
        int size = messages.size();
        for(int index = 0; index < size; ++index) {
            Long time = messages.get(index).getTime();
            if(time == null) {
                Intrinsics.throwNpe();
            }

            if(!TimeFormatter.canDeleteForEveryone(time.longValue())) {
                return false;
            }
        }

        return true;
    }

    public final boolean canSelectionDeleteEverywhere() {
        return !this.hasIncomingMessage((List)this.getSelectedMessages()) && this.canDeleteEverywhereSelectedMessages((List)this.getSelectedMessages()) && !this.isPersonal;
    }

    public final boolean canDeleteEverywhere(ZangiMessage zangiMessage) {
        Intrinsics.checkParameterIsNotNull(zangiMessage, "zangiMessage");
        Long time = zangiMessage.getTime();

        if(time == null) {
            Intrinsics.throwNpe();
        }

        return TimeFormatter.canDeleteForEveryone(time.longValue());
    }

    public final void addType(Integer _type) {
        if(_type != null) {
            this.getSelectedMessagesTypes().add(_type);
            this.computeFunctionalityBasedOnTypes();
        }

    }

    public final void removeType(Integer _type) {
        if(_type != null) {
            this.getSelectedMessagesTypes().remove(_type);
            this.computeFunctionalityBasedOnTypes();
        }

    }

    public final boolean isEmpty() {
        return this.selectedMessages == null || this.getSelectedMessages().isEmpty();
    }

    public SelectionManager(boolean _isGroup, boolean _isPersonal) {
        this.isGroupFlag = _isGroup;
        this.isPersonal = _isPersonal;
    }

    @d.j_2(a = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0010\u000b\n\u0002\b\u0002\n\u0002\u0010\b\n\0\bf\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&J\u0010\u0010\u0006\u001a\u00020\u00032\u0006\u0010\u0007\u001a\u00020\bH&\u00a8\u0006\t", b = {"Lcom/zalrebex/zangj/screens/ConversationSelectionManager$ConversationSelectionManager;",
            "", "messagesTypesChanged", "", "hasMedia", "", "selectionSizeChanged", "count", "", "zangi_release"})
    public interface SelectionListener {
        void messagesTypesChanged(boolean hasMedia);

        void selectionSizeChanged(int count);
    }
}
