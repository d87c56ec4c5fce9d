/*
 * Shows call rates for one phone number taken from the activity's intent. The number is normalized
 * with the default country code and the prices are fetched in a background AsyncTask. The result
 * fills the flag, the country name with its dialing code, and the per-minute call-out and callback
 * prices. Feature flags decide whether the callback and call-out buttons are shown. onStop and
 * onDetach cancel the price task, and onStart restarts it with the stored number if it was
 * cancelled.
 */
package com.zalrebex.zangj.screens.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.country.CountryIsoResolver;
import com.zalrebex.zangj.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.Locale;

public class CallRateInfoFragment extends BaseScreenFragment {
    private final String TAG = CallRateInfoFragment.class.getCanonicalName();
    private View rootView;
    /**
     * The running price request, kept so the lifecycle methods can cancel and restart it.
     */
    private AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>> priceTask;
    /**
     * Normalized number last passed to loadPrices; onStart reuses it when restarting the request.
     */
    private String priceNumber;

    private TextView closeButton;
    private TextView phoneNumberText;
    private ImageView flagImage;
    private TextView countryNameText;
    private TextView callOutPriceText;
    private TextView callBackPriceText;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private FrameLayout progressLoader;

    /**
     * Read once when the fragment is created. They decide which of the two action buttons are
     * visible and clickable.
     */
    private boolean showCallBack = FeatureFlags.FEATURE_FLAG_06;
    private boolean showCallOut = FeatureFlags.FEATURE_FLAG_07;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rate_layout_info_call, container, false);
        closeButton = (TextView) rootView.findViewById(R.id.close_rate_screen);
        phoneNumberText = (TextView) rootView.findViewById(R.id.contact_phone_number);
        flagImage = (ImageView) rootView.findViewById(R.id.flage_image_view);
        countryNameText = (TextView) rootView.findViewById(R.id.country_name_code);
        callOutPriceText = (TextView) rootView.findViewById(R.id.call_out_price);
        callBackPriceText = (TextView) rootView.findViewById(R.id.call_back_price);
        LinearLayout callOutLayout = (LinearLayout) rootView.findViewById(R.id.call_out_button);
        LinearLayout callBackLayout = (LinearLayout) rootView.findViewById(R.id.callback_button);
        progressLoader = (FrameLayout) rootView.findViewById(R.id.pogress_loader);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        // The activity must be started with extras holding the number under GET_RATES_INFO_NUMBER.
        // The raw number is displayed and used for both call actions.
        String contactNumber = getActivity().getIntent().getExtras().getString(FeatureFlags.GET_RATES_INFO_NUMBER);
        phoneNumberText.setText(contactNumber);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        if (showCallBack) {
            callBackLayout.setVisibility(View.VISIBLE);
            callBackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCallBackClicked(contactNumber);
                }
            });
        } else {
            callBackLayout.setVisibility(View.GONE);
        }

        if (showCallOut) {
            callOutLayout.setVisibility(View.VISIBLE);
            callOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallUtils.callNumber(getActivity(), contactNumber);
                }
            });
        } else {
            callOutLayout.setVisibility(View.GONE);
        }

        String defaultCountryCode = ContactUtils.getCountryCode();

        // Only the price lookup uses the normalized form of the number.
        String normalizedNumber = ContactUtils.normalizeNumber(contactNumber, defaultCountryCode, false);
        loadPrices(normalizedNumber);
        return rootView;
    }

    /**
     * Cancels with interruption when the fragment leaves its activity, so a background request in
     * progress can be interrupted.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (priceTask != null) {
            priceTask.cancel(true);
        }
    }

    /**
     * A blocked number gets the unblock dialog instead of a callback. Otherwise the progress
     * overlay is shown first and hidden again if makeCallBack returns false; on true it is left
     * visible.
     */
    public void onCallBackClicked(String contactNumber) {
        if (ZangiEngine.getInstance2().getSettingsService().findBlockedNumber(contactNumber) == null) {
            showCallBackProgress(progressLayout, rootView, progressBar);
            if (!makeCallBack(contactNumber, progressLayout, rootView)) {
                hideProgress();
            }
        } else {
            CallUtils.showUnblockDialog(getActivity(), contactNumber, null);
        }
    }

    /**
     * Hides the overlay that showCallBackProgress made visible.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the price request on the application's task executor and shows the loader until
     * onPostExecute hides it. A cancelled AsyncTask does not run onPostExecute, so after onStop
     * the loader stays visible until onStart starts a new request.
     */
    private void loadPrices(final String number) {
        priceNumber = number;
        progressLoader.setVisibility(View.VISIBLE);
        priceTask = new AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>>() {

            @Override
            protected ServiceResult<CallBackCallOutPriceName> doInBackground(Void... params) {
                ServiceResult<CallBackCallOutPriceName> callPrices = null;
                try {
                    // An IOException leaves callPrices null, which onPostExecute reports as a
                    // server error.
                    callPrices = ZangiHttpClient.getInstance().getCallOutPrice(number, false);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return callPrices;
            }

            @Override
            protected void onPostExecute(ServiceResult<CallBackCallOutPriceName> values) {
                super.onPostExecute(values);
                progressLoader.setVisibility(View.GONE);
                if (values != null) {
                    // A missing body is shown as the same server error as a failed request.
                    if (values.getBody() == null || getResources() == null) {
                        showErrorMessage(R.string.not_connected_server_error);
                    } else {
                        CountryIsoResolver countryResolver = CountryIsoResolver.getInstance();
                        // The flag is looked up by the ISO code resolved from the country name the
                        // server returned.
                        String iso = countryResolver.resolve(values.getBody().getCountryName());
                        Bitmap image = DimensionUtils.getFlagBitmap(iso);
                        flagImage.setImageBitmap(image);
                        // The country line is set only when a dialing code is present; otherwise
                        // the text keeps its previous value.
                        if (values.getBody().getPhoneCode().length() > 0) {
                            String countryNameForResult;
                            // The order depends on the layout direction. With country name N and
                            // formatted code 12, left-to-right gives "N   +12" and right-to-left
                            // gives "12+   N".
                            boolean isrtl = countryNameText.getContext().getResources().getBoolean(R.bool.is_rtl);
                            if (isrtl) {
                                String code = DimensionUtils.formatPhoneCode(values.getBody().getPhoneCode());
                                countryNameForResult = code + "+" + "   " + values.getBody().getCountryName();
                            } else {
                                String code = DimensionUtils.formatPhoneCode(values.getBody().getPhoneCode());
                                countryNameForResult = values.getBody().getCountryName() + "   +" + code;
                            }
                            countryNameText.setText(countryNameForResult);
                        }
                        // Prices get two decimals in the default locale, then the currency code
                        // and the per-minute suffix. A price of 0.5 in USD becomes "0.50 USD"
                        // followed by the value_minute string, or "0,50" in locales that use a
                        // decimal comma.
                        if (callOutPriceText != null && callBackPriceText != null) {
                            String callOutPrice = String.format(Locale.getDefault(), "%.2f", values.getBody().getOutCall().getPrice());
                            String callBackPrice = String.format(Locale.getDefault(), "%.2f", values.getBody().getCallBack().getPrice());
                            callOutPriceText.setText(callOutPrice + " " + values.getBody().getCurrencyCode() + getResources().getString(R.string.value_minute));
                            callBackPriceText.setText(callBackPrice + " " + values.getBody().getCurrencyCode() + getResources().getString(R.string.value_minute));
                        }
                    }
                } else {
                    showErrorMessage(R.string.not_connected_server_error);
                }
            }
        }.executeOnExecutor(ZangiApplication.getTaskExecutor());
    }

    /**
     * Restarts only a request that was cancelled. A finished task, or one that was never started,
     * is left alone.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (priceTask != null && priceTask.isCancelled()) {
            loadPrices(priceNumber);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels without interrupting, and only while the task has not finished. A completed
        // result is therefore never marked cancelled and is not reloaded in onStart.
        if (priceTask != null && !priceTask.isCancelled() && priceTask.getStatus() != AsyncTask.Status.FINISHED) {
            priceTask.cancel(false);
        }
    }
}
