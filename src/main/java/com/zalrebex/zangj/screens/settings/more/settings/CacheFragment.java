/*
 * Lists each chat's media size in a RecyclerView with a heading row first and a total row last,
 * and deletes chosen kinds of media on request. load runs on the shared executor: it optionally
 * deletes matching message files, reads the sizes again and posts them to the UI thread, where
 * they replace sizes and the adapter is notified. A tap on a chat or on the total stores that
 * entry in chosen and opens the media-type dialog; its onSelectionsChanged turns checked titles
 * into message-type ordinals and calls load with them, so chosen has to be set before any deleting
 * load.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.CacheFooterView;
import com.zalrebex.zangj.adapter.CacheItemView;
import com.zalrebex.zangj.adapter.CacheViewHolder;
import com.zalrebex.zangj.adapter.SubView;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader;
import com.zalrebex.zangj.screens.avatar.GroupAvatarLoader;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.StorageOptionsDialog;

import org.jetbrains.anko.AnkoComponent;
import org.jetbrains.anko.AnkoContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cache usage: the chats' media sizes, largest first, under a heading and above the total. A chat's
 * row, or the total, asks which kinds of media (photos, videos, files) to delete from it.
 */
public class CacheFragment extends Fragment implements StorageOptionsDialog.ItemClickDelegate {
    private static final String TAG = CacheFragment.class.getSimpleName();

    private final List<ConversationSize> sizes = new ArrayList<>();
    /**
     * False until the first load finishes; until then the total row shows its progress view
     * instead of a size.
     */
    private boolean loaded;
    /**
     * The entry last tapped; load copies it when it starts, and a deleting load reads its jid.
     */
    private ConversationSize chosen;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AvatarInitialLoader avatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.chat_default_avatar);
        final GroupAvatarLoader groupAvatarLoader = new GroupAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Position 0 is the heading, positions 1 to sizes.size() are chats and the next
                // one is the total; with 3 chats the count is 5 and position 4 is the total.
                return position == 0 ? 0 : position > sizes.size() ? 2 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                AnkoComponent<ViewGroup> view = viewType == 0 ? new SubView(getActivity())
                        : viewType == 1 ? new CacheItemView(getActivity()) : new CacheFooterView(getActivity());
                View itemView = view.createView(new AnkoContextImpl<>(getActivity(), parent, false));
                // Only chat rows get a CacheViewHolder; heading and total use a plain holder,
                // which is how onBindViewHolder tells them apart.
                return viewType == 1 ? new CacheViewHolder(itemView) : new RecyclerView.ViewHolder(itemView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final ConversationSize size;
                if (holder instanceof CacheViewHolder) {
                    // Shifted by one for the heading, so position 1 shows the first entry of
                    // sizes.
                    size = sizes.get(position - 1);
                    ((CacheViewHolder) holder).bind(getActivity(), size, avatarLoader, groupAvatarLoader);
                } else if (position > 0) {
                    // The total row sums each kind over all chats, so its dialog offers the
                    // overall sizes; chats with 2 and 3 bytes of images give 5.
                    long images = 0, videos = 0, files = 0;
                    for (ConversationSize item : sizes) {
                        images += item.getImagesSize();
                        videos += item.getVideosSize();
                        files += item.getFilesSize();
                    }
                    size = new ConversationSize(images, videos, files);
                    // The progress and size views swap on loaded, so the size stays hidden until
                    // the first read finishes.
                    holder.itemView.findViewById(R.id.cache_footer_progress).setVisibility(loaded ? View.GONE : View.VISIBLE);
                    holder.itemView.findViewById(R.id.cache_footer_size).setVisibility(loaded ? View.VISIBLE : View.GONE);
                    ((android.widget.TextView) holder.itemView.findViewById(R.id.cache_footer_size)).setText(ContactUtils.formatSize(size.getTotal()));
                } else {
                    // The heading gets no click listener.
                    return;
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembered so that load knows which chat to clean once the dialog
                        // reports its choices.
                        chosen = size;
                        try {
                            DialogHelper.showCacheSettingsDialog(getActivity(), size, StorageOptionsDialog.DialogType.CACHE_USAGE_MEDIA_TYPE, CacheFragment.this);
                        } catch (Throwable e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Heading plus chats plus total, so with no chats the list still has 2 rows.
                return sizes.size() + 2;
            }
        };
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        // An empty list means no deletion, so chosen, still null at this point, is never read.
        load(Collections.<Integer>emptyList());
        return list;
    }

    /**
     * In the background: deletes the files of the given message kinds in the chosen chat (in every
     * chat for the total), then reads the sizes again.
     */
    private void load(final List<Integer> deleteTypes) {
        // Copied when load starts, so a later tap does not change which chat this run cleans.
        final ConversationSize target = chosen;
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (!deleteTypes.isEmpty()) {
                    // A null jid selects every conversation; any other jid limits the cleaning to
                    // that one chat.
                    List<String> jids = target.getJid() == null ? ZangiEngine2.getInstance().getStorageService().getConversationJids() : Collections.singletonList(target.getJid());
                    for (String jid : jids) {
                        // Messages are read 500 at a time and a full page means there may be more:
                        // 1,200 messages give pages of 500, 500 and 200, and the short page ends
                        // the loop, while exactly 1,000 needs one extra empty read.
                        int offset = 0;
                        int count;
                        do {
                            count = 0;
                            for (ZangiMessage message : ZangiEngine2.getInstance().getStorageService().getConversationMessages(jid, 500, offset)) {
                                count++;
                                String path = FileUtils.getMessageFilePath(message);
                                // Only messages that have a file path and whose type is among the
                                // chosen ordinals lose their file, and
                                // ConversationSize.recalculate is called for each of them.
                                if (path != null && deleteTypes.contains(message.getMsgTypeOrdinal())) {
                                    FileUtils.deleteFile(path, false);
                                    ConversationSize.recalculate(message, false);
                                }
                            }
                            offset += 500;
                        } while (count == 500);
                    }
                }
                // Read after the deletions, so the list shows what is left.
                final List<ConversationSize> list = ConversationSize.getList();
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaced on the main thread, where the adapter reads sizes.
                        sizes.clear();
                        sizes.addAll(list);
                        loaded = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Nothing happens on a single-item pick here; deleting goes through onSelectionsChanged.
     */
    @Override
    public void onItemClick(String item) {
    }

    /**
     * The kinds checked in the dialog, by their titles; ordinals 1 = image, 2 = video, 6 = file.
     */
    @Override
    public void onSelectionsChanged(List<String> selections) {
        List<Integer> types = new ArrayList<>();
        // ordinals and titles are parallel arrays, the title at index i mapping to the ordinal at
        // i, so checking videos adds 2.
        int[] ordinals = {1, 2, 6};
        int[] titles = {R.string.photos, R.string.videos, R.string.files};
        for (int i = 0; i < titles.length; i++) {
            if (selections.contains(getString(titles[i]))) {
                types.add(ordinals[i]);
            }
        }
        // With nothing checked no load runs and the sizes stay as they are.
        if (!types.isEmpty()) {
            load(types);
        }
    }
}
