/*
 * Builds one list row in code: a vertical column that holds a RelativeLayout row with a thin
 * divider beneath it. The row carries an avatar ImageView at the start and a name TextView beside
 * it. A size TextView and a ProgressBar both sit at the end. Each child is given an id so code
 * holding the returned view can look it up. Every child is built, configured, added to its parent
 * and only then given layout params, and the finished column is attached to the AnkoContext before
 * being returned.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;

import org.jetbrains.anko.AnkoComponent;
import org.jetbrains.anko.AnkoContext;
import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko._RelativeLayout;
import org.jetbrains.anko.m;
import org.jetbrains.anko.n;
import org.jetbrains.anko.o;
import org.jetbrains.anko.p;

public final class CacheItemView implements AnkoComponent<ViewGroup> {
    private Context _context;

    public CacheItemView(Context _context) {
        this._context = _context;
    }

    @Override
    public View createView(AnkoContext<? extends ViewGroup> ui) {
        ViewManager parent = (ViewManager) ui;
        View container = (View) org.jetbrains.anko.b_2.a_5.a()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(parent), 0));
        _LinearLayout column = (_LinearLayout) container;
        // Vertical orientation stacks the row above the divider, in the order they are added
        // below.
        column.setOrientation(LinearLayout.VERTICAL);
        p.a((View) column, R.color.settings_page_bg_color);
        p.b((View) column, R.drawable.list_item_or_button_click_riple_hover);
        ViewManager columnManager = (ViewManager) column;
        View row = (View) org.jetbrains.anko.b_2.a_5.b()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(columnManager), 0));
        _RelativeLayout rowLayout = (_RelativeLayout) row;
        p.a((View) rowLayout, R.color.settings_page_bg_color);
        p.b((View) rowLayout, R.color.outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color);
        ViewManager rowManager = (ViewManager) rowLayout;
        View avatarView = (View) org.jetbrains.anko.a_2.a_5.d()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(rowManager), 0));
        ImageView avatar = (ImageView) avatarView;
        // The id must be set here because the name's END_OF rule refers to R.id.cache_avatar, and
        // RelativeLayout resolves such rules by sibling id when it lays out.
        avatar.setId(R.id.cache_avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        org.jetbrains.anko.a.a_2.a.a(rowManager, avatarView);
        View avatarBase = (View) (ImageView) avatarView;
        int avatarWidth = o.a(((View) rowLayout).getContext(), 40);
        int avatarHeight = o.a(((View) rowLayout).getContext(), 40);
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
        // ALIGN_PARENT_START follows layout direction, so in right-to-left layouts the avatar
        // moves to the right edge.
        avatarParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        avatarBase.setLayoutParams((ViewGroup.LayoutParams) avatarParams);
        ViewManager nameManager = (ViewManager) rowLayout;
        View nameView = (View) org.jetbrains.anko.a_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(nameManager), 0));
        TextView name = (TextView) nameView;
        name.setId(R.id.cache_name);
        p.a(name, true);
        p.a(name, name.getResources().getColor(R.color.primary_text_color_in_settings_page));
        // setTextSize with a bare float uses scaled-pixel units, so 16 follows the user's font
        // size setting.
        name.setTextSize(16.0F);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTypeface(Typeface.SANS_SERIF);
        // A name too long for its space is cut with an ellipsis at the end.
        name.setEllipsize(TextUtils.TruncateAt.END);
        org.jetbrains.anko.a.a_2.a.a(nameManager, nameView);
        View nameBase = (View) (TextView) nameView;
        int nameWidth = m.b();
        int nameHeight = m.a();
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(nameWidth, nameHeight);
        // END_OF places the name right after the avatar, and the start margin built from 14
        // through o.a keeps a gap between them.
        nameParams.addRule(RelativeLayout.END_OF, R.id.cache_avatar);
        nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nameParams.addRule(RelativeLayout.END_OF, R.id.cache_avatar);
        nameParams.setMarginStart(o.a(((View) rowLayout).getContext(), 14));
        // RelativeLayout.setGravity replaces any earlier value, so of the three calls on rowLayout
        // (START here, CENTER_VERTICAL twice below) the last wins and the row ends up
        // CENTER_VERTICAL.
        rowLayout.setGravity(Gravity.START);
        nameBase.setLayoutParams((ViewGroup.LayoutParams) nameParams);
        ViewManager sizeManager = (ViewManager) rowLayout;
        View sizeView = (View) org.jetbrains.anko.a_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(sizeManager), 0));
        TextView size = (TextView) sizeView;
        size.setId(R.id.cache_size);
        p.a(size, true);
        p.a(size, size.getResources().getColor(R.color.app_main_color));
        size.setTextSize(16.0F);
        // The size text starts GONE while the progress bar starts VISIBLE; both use
        // ALIGN_PARENT_END and CENTER_VERTICAL, so they take the same spot and only the visible
        // one shows there.
        size.setVisibility(View.GONE);
        size.setTypeface(Typeface.SANS_SERIF);
        org.jetbrains.anko.a.a_2.a.a(sizeManager, sizeView);
        View sizeBase = (View) (TextView) sizeView;
        int sizeWidth = m.b();
        int sizeHeight = m.a();
        RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(sizeWidth, sizeHeight);
        sizeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        sizeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        sizeBase.setLayoutParams((ViewGroup.LayoutParams) sizeParams);
        ViewManager progressManager = (ViewManager) rowLayout;
        View progressView = (View) org.jetbrains.anko.a_2.a_5.e()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(progressManager), 0));
        ProgressBar progress = (ProgressBar) progressView;
        progress.setId(R.id.cache_progress_adapter);
        progress.setVisibility(View.VISIBLE);
        n.c((View) progress, o.a(((View) progress).getContext(), 16));
        n.a((View) progress, o.a(((View) progress).getContext(), 16));
        org.jetbrains.anko.a.a_2.a.a(progressManager, progressView);
        View progressBase = (View) (ProgressBar) progressView;
        // The progress bar's width is built from 56 through o.a, while its height comes from m.a()
        // like the text views' heights.
        int progressWidth = o.a(((View) rowLayout).getContext(), 56);
        int progressHeight = m.a();
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        progressBase.setLayoutParams((ViewGroup.LayoutParams) progressParams);
        // The row is added to the column before the divider, so it sits above it.
        org.jetbrains.anko.a.a_2.a.a(columnManager, row);
        View rowBase = (View) (RelativeLayout) row;
        int rowWidth = m.b();
        int rowHeight = m.b();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(rowWidth, rowHeight);
        // Equal margins on all four sides, each built from 14 through o.a with the column's
        // context.
        rowParams.topMargin = o.a(((View) column).getContext(), 14);
        rowParams.leftMargin = o.a(((View) column).getContext(), 14);
        rowParams.rightMargin = o.a(((View) column).getContext(), 14);
        rowParams.bottomMargin = o.a(((View) column).getContext(), 14);
        rowBase.setLayoutParams((ViewGroup.LayoutParams) rowParams);
        ViewManager dividerManager = (ViewManager) column;
        View divider = (View) org.jetbrains.anko.a_2.a_5.a()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(dividerManager), 0));
        p.a(divider, divider.getResources().getColor(R.color.divider_color));
        org.jetbrains.anko.a.a_2.a.a(dividerManager, divider);
        int dividerWidth = m.a();
        // The divider height is built from the fractional value 0.5F, far below the 14-based
        // margins around the row.
        int dividerHeight = o.a(((View) column).getContext(), 0.5F);
        divider.setLayoutParams((ViewGroup.LayoutParams) (new LinearLayout.LayoutParams(dividerWidth, dividerHeight)));
        // The column is attached to ui only once all of its children are configured and placed.
        org.jetbrains.anko.a.a_2.a.a(parent, container);
        return (View) (LinearLayout) container;
    }
}
