package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;

import kotlin.jvm.internal.Intrinsics;
import d.j_2;

import org.jetbrains.anko._RelativeLayout;
import org.jetbrains.anko.m;
import org.jetbrains.anko.n;
import org.jetbrains.anko.o;
import org.jetbrains.anko.p;

@j_2(a = "\0\"\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001B\r\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\u0002\u0010\u0005J\u0016\u0010\t\u001a\u00020\n2\f\u0010\u000b\u001a\b\u0012\u0004\u0012\u00020\u00020\fH\u0016R\u001a\u0010\u0003\u001a\u00020\u0004X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0006\u0010\u0007\"\u0004\b\b\u0010\u0005\u00a8\u0006\r", b = {"Lcom/zalrebex/zangj/adapter/FooterView;", "Lorg/jetbrains/anko/AnkoComponent;", "Landroid/view/ViewGroup;", "_context", "Landroid/content/Context;", "(Landroid/content/Context;)V", "get_context", "()Landroid/content/Context;", "set_context", "createView", "Landroid/view/View;", "ui", "Lorg/jetbrains/anko/AnkoContext;", "zangi_release"})
public final class CacheFooterView implements org.jetbrains.anko.AnkoComponent<ViewGroup> {
	private Context context;

	public CacheFooterView(Context context) {
		super();
		Intrinsics.checkParameterIsNotNull(context, "_context");
		this.context = context;
	}

	@Override
	public View createView(org.jetbrains.anko.AnkoContext<? extends ViewGroup> ui) {
		Intrinsics.checkParameterIsNotNull(ui, "ui");
		ViewManager uiManager = (ViewManager) ui;
		View rootView = (View) org.jetbrains.anko.b_2.a_5.b().a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(uiManager), 0));
		_RelativeLayout relativeLayout = (_RelativeLayout) rootView;
		ViewManager clearCacheManager = (ViewManager) relativeLayout;
		View clearCacheView = (View) org.jetbrains.anko.a_2.a_5.f().a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(clearCacheManager), 0));
		TextView clearCacheText = (TextView) clearCacheView;
		clearCacheText.setId(R.id.cache_footer_text);
		clearCacheText.setText((CharSequence) clearCacheText.getResources().getString(R.string.clear_cache));
		p.a(clearCacheText, true);
		p.a(clearCacheText, clearCacheText.getResources().getColor(R.color.color_dark_gray));
		clearCacheText.setTextSize(16.0f);
		clearCacheText.setGravity(Gravity.CENTER_VERTICAL);
		clearCacheText.setTypeface(Typeface.SANS_SERIF);
		org.jetbrains.anko.a.a_2.a.a(clearCacheManager, clearCacheView);
		View clearCacheAdded = (View) clearCacheView;
		TextView clearCacheTarget = (TextView) clearCacheAdded;
		RelativeLayout.LayoutParams clearCacheParams = new RelativeLayout.LayoutParams(m.b(), o.a(((View) relativeLayout).getContext(), 50));
		clearCacheParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		clearCacheParams.setMarginStart(o.a(((View) relativeLayout).getContext(), 16));
		RelativeLayout.LayoutParams clearCacheLayoutParams = clearCacheParams;
		clearCacheTarget.setLayoutParams(clearCacheLayoutParams);
		ViewManager sizeManager = (ViewManager) relativeLayout;
		View sizeView = (View) org.jetbrains.anko.a_2.a_5.f().a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(sizeManager), 0));
		TextView sizeText = (TextView) sizeView;
		sizeText.setId(R.id.cache_footer_size);
		p.a(sizeText, true);
		p.a(sizeText, sizeText.getResources().getColor(R.color.app_main_color));
		sizeText.setTextSize(16.0f);
		sizeText.setVisibility(View.GONE);
		sizeText.setTypeface(Typeface.SANS_SERIF);
		org.jetbrains.anko.a.a_2.a.a(sizeManager, sizeView);
		View sizeAdded = (View) sizeView;
		TextView sizeTarget = (TextView) sizeAdded;
		RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(m.b(), m.a());
		sizeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		sizeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		sizeParams.setMarginEnd(o.a(((View) relativeLayout).getContext(), 16));
		relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams sizeLayoutParams = sizeParams;
		sizeTarget.setLayoutParams(sizeLayoutParams);
		ViewManager progressManager = (ViewManager) relativeLayout;
		View progressView = (View) org.jetbrains.anko.a_2.a_5.e().a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(progressManager), 0));
		ProgressBar progressBar = (ProgressBar) progressView;
		progressBar.setId(R.id.cache_footer_progress);
		progressBar.setVisibility(View.VISIBLE);
		n.c((View) progressBar, o.a(((View) progressBar).getContext(), 16));
		n.a((View) progressBar, o.a(((View) progressBar).getContext(), 16));
		org.jetbrains.anko.a.a_2.a.a(progressManager, progressView);
		View progressAdded = (View) progressView;
		ProgressBar progressTarget = (ProgressBar) progressAdded;
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(o.a(((View) relativeLayout).getContext(), 56), m.a());
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams progressLayoutParams = progressParams;
		progressTarget.setLayoutParams(progressLayoutParams);
		ViewManager dividerManager = (ViewManager) relativeLayout;
		View dividerView = (View) org.jetbrains.anko.a_2.a_5.a().a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(dividerManager), 0));
		View divider = dividerView;
		p.a(divider, divider.getResources().getColor(R.color.divider_color));
		org.jetbrains.anko.a.a_2.a.a(dividerManager, dividerView);
		View dividerAdded = (View) dividerView;
		View dividerTarget = (View) dividerAdded;
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(m.a(), o.a(((View) relativeLayout).getContext(), 0.5f));
		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout.LayoutParams dividerLayoutParams = dividerParams;
		dividerTarget.setLayoutParams(dividerLayoutParams);
		org.jetbrains.anko.a.a_2.a.a(uiManager, rootView);
		return (View) (RelativeLayout) rootView;
	}
}
