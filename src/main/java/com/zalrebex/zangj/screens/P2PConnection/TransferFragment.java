/*
 * Shows one transfer: the peer's name, a horizontal progress bar sized to the message count, and a
 * Cancel button. The setters must be called before the view is built, because onCreateView reads
 * them only once. While the view exists, this fragment is the manager's progress listener. Upload
 * counts move the bar only when sending, and download counts only when receiving.
 */
package com.zalrebex.zangj.screens.P2PConnection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.zalrebex.zangj.R;

import b.a.a.a.a.c_2;

/**
 * A running transfer with one peer: its name and how many of the messages went (or came) so far.
 * Cancel tells the peer ("0"), which closes its transfer too, and closes the screen.
 */
public class TransferFragment extends Fragment implements P2PConnectionManager2.ProgressListener {

    private int messageCount;
    private String peerName;
    private c_2 peer;
    private boolean receiving;
    private TextView nameText;
    private ProgressBar progressBar;

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    public void setPeer(c_2 peer) {
        this.peer = peer;
    }

    public void setReceiving(boolean receiving) {
        this.receiving = receiving;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        nameText = new TextView(getActivity());
        nameText.setText(peerName);
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 200, a count of 50 fills a quarter of the bar. A messageCount left at 0
        // gives the bar a max of 0.
        progressBar.setMax(messageCount);
        Button cancel = new Button(getActivity());
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> {
            P2PConnectionManager2.getInstance().sendData(peer, "0", false);
            getActivity().finish();
        });
        layout.addView(nameText);
        layout.addView(progressBar);
        layout.addView(cancel);
        P2PConnectionManager2.getInstance().setProgressListener(this);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Unhooking the listener and dropping the views means a late progress call finds
        // progressBar null and does nothing.
        P2PConnectionManager2.getInstance().setProgressListener(null);
        nameText = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onUploadProgress(int count) {
        // The bar only follows the direction this screen was set up for; the null check covers
        // calls made after the view is gone.
        if (!receiving && progressBar != null) {
            progressBar.setProgress(count);
        }
    }

    @Override
    public void onDownloadProgress(int count) {
        if (receiving && progressBar != null) {
            progressBar.setProgress(count);
        }
    }
}
