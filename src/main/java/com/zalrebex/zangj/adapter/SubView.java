/*
 * Builds a RelativeLayout holding one bold TextView with id cache_sub_text. Its text comes from
 * the indicator_messages string, in app_main_color at 14 scaled pixels. The text is pinned to the
 * parent's start and centred vertically, and the container is attached to the AnkoContext before
 * it is returned.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;

import org.jetbrains.anko.AnkoComponent;
import org.jetbrains.anko.AnkoContext;
import org.jetbrains.anko._RelativeLayout;
import org.jetbrains.anko.m;
import org.jetbrains.anko.n;
import org.jetbrains.anko.o;
import org.jetbrains.anko.p;

public final class SubView implements AnkoComponent<ViewGroup> {
    private Context _context;

    public SubView(Context _context) {
        this._context = _context;
    }

    @Override
    public View createView(AnkoContext<? extends ViewGroup> ui) {
        ViewManager parent = (ViewManager) ui;
        View container = (View) org.jetbrains.anko.b_2.a_5.b()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(parent), 0));
        ViewManager containerParent = (ViewManager) (_RelativeLayout) container;
        View textView = (View) org.jetbrains.anko.a_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(containerParent), 0));
        TextView text = (TextView) textView;
        // The id lets code holding the returned view find this TextView with findViewById.
        text.setId(R.id.cache_sub_text);
        text.setText((CharSequence) text.getResources().getString(R.string.indicator_messages));
        p.a(text, true);
        p.a(text, text.getResources().getColor(R.color.app_main_color));
        text.setTextSize(14.0F);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        // The four n calls take 21, 7, 17 and 16, each passed through o.a with the text's own
        // context.
        n.b((View) text, o.a(((View) text).getContext(), 21));
        n.d((View) text, o.a(((View) text).getContext(), 7));
        n.a((View) text, o.a(((View) text).getContext(), 17));
        n.c((View) text, o.a(((View) text).getContext(), 16));
        org.jetbrains.anko.a.a_2.a.a(containerParent, textView);
        View textBase = (View) (TextView) textView;
        int width = m.a();
        int height = m.b();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // ALIGN_PARENT_START follows layout direction, so in right-to-left layouts the text moves
        // to the right edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        textBase.setLayoutParams((ViewGroup.LayoutParams) params);
        // The container is attached to ui only after its child is configured and placed.
        org.jetbrains.anko.a.a_2.a.a(parent, container);
        return (View) (RelativeLayout) container;
    }
}
