package com.zalrebex.zangj.screens.stikers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.billing.utils.IabHelper;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.StickerListItem;
import com.zalrebex.zangj.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangj.core.model.http.StickersTabInfoItem;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The sticker store's pages, one per tab, kept in step with the TabHost: a tab change moves the
 * pager and a swipe moves the tab. Each page lists sticker packs with StickersListAdapter. The
 * adapter of another country makes pages of its own, with that country's tab keys.
 */
public class StickersPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private static final int REQUEST_PURCHASE = 10001;
    private final ArrayList<StickersTabInfoItem> tabs;
    private final Activity activity;
    private final TabHost tabHost;
    private final ViewPager viewPager;

    public StickersPagerAdapter(FragmentManager fm, ArrayList<StickersTabInfoItem> tabs, Activity activity, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.tabs = tabs;
        this.activity = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
    }

    /** Adds the tab; the pager shows its page, so the tab's own content is an empty view. */
    public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        spec.setContent(tag -> new View(activity));
        tabHost.addTab(spec);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        StickerPackagesFragment page = new StickerPackagesFragment();
        Bundle args = new Bundle();
        args.putString(StickerPackagesFragment.TAB_KEY, position < tabs.size() ? tabs.get(position).getKey() : null);
        page.setArguments(args);
        return page;
    }

    /** The store's first tab and the recent tab, as StickersTabActivity adds them. */
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void onTabChanged(String tabId) {
        viewPager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * A page of sticker packs: the packages of its tab, asked for with the tab's key. A tap on a
     * free or bought pack downloads its stickers into the pack's folder; another pack goes to the
     * store to be bought.
     */
    public static class StickerPackagesFragment extends ListFragment {
        static final String TAB_KEY = "com.zalrebex.zangj.STICKER_TAB_KEY";

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final String tab = getArguments() != null ? getArguments().getString(TAB_KEY) : null;
            final FragmentActivity activity = getActivity();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                ServiceResult<StickersServiceResultItem> result = getZangiStickerService().fetchStickers(tab, Locale.getDefault().getLanguage());
                final ArrayList<StickerListItem> packages = new ArrayList<>();
                if (result != null && result.getBody() != null && result.getBody().getPackages() != null) {
                    packages.addAll(result.getBody().getPackages());
                }
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        setListAdapter(new StickersListAdapter(activity, activity, packages));
                    }
                });
            });
        }

        @Override
        public void onListItemClick(ListView list, View row, int position, long id) {
            final StickerListItem item = (StickerListItem) getListAdapter().getItem(position);
            final String packageId = String.valueOf(item.getStickerPackageId());
            if (item.getFree() || item.getPurchased()) {
                BaseScreenFragment.showToastResource(getActivity(), R.string.downloading_sticker);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    ServiceResult<StickerListItem> details = ZangiHttpClient.getInstance().getStickerList(packageId, Locale.getDefault().getLanguage(), false, "android");
                    if (details != null && details.isOk() && details.getBody().getStickers() != null) {
                        for (String sticker : details.getBody().getStickers()) {
                            getZangiStickerService().downloadFile(packageId, sticker, packageId + "/");
                        }
                    }
                });
                return;
            }
            final Activity activity = getActivity();
            final IabHelper store = new IabHelper(activity, FeatureFlags.ENCODED_PUBLIC_KEY);
            // a bought pack is told by the server's payment SMS, on which the store reloads its list
            store.startSetup(setup -> {
                try {
                    if (setup.isSuccess()) {
                        store.launchPurchaseFlow(activity, packageId, REQUEST_PURCHASE, (result, purchase) -> {
                            if (result.isFailure()) {
                                BaseScreenFragment.showToastResource(activity, R.string.iab_purchase_failed);
                            }
                        });
                    }
                } catch (IabHelper.IabException e) {
                    Logger.error(StickerPackagesFragment.class.getSimpleName(), e.getMessage());
                }
            });
        }

        private static TransferManager getZangiStickerService() {
            return ZangiEngine.getInstance2().getStickerService();
        }
    }
}
