/*
 * Bottom sheet that either sells the fullscreen product and offers a rewarded-ad trial, or offers
 * three support purchases with copyable donation details, depending on billingMode.
 * onActivityCreated expands the sheet and shows a spinner. It then either shows a not-available
 * error or sets up the buttons and asks the BillingManager for the four product details.
 * onProductsQueried stores the matching SkuDetails, and bindContent fills texts and prices or
 * falls back to showError; spinner, content and error views are switched by visibility alone. Each
 * buy button launches a purchase through the manager and dismisses the sheet.
 */
package com.fenvivan.fenvivan.billing;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvivan.fenvivan.MainActivity;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.databinding.BillingBinding;
import com.fenvivan.fenvivan.utils.AppSettings;
import com.fenvivan.fenvivan.utils.AppUtils;
import com.fenvivan.fenvivan.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SupportBottomSheet extends BottomSheetDialogFragment {
    /**
     *   true - fullscreen purchase mode,
     *   false - support us mode
     */
    private boolean billingMode;

    /**
     * Assigned in onActivityCreated and null before it; later used as the context for toasts, the
     * clipboard, settings and Play Services checks.
     */
    private Activity activity;
    /**
     * Non-null only between onCreateView and onDestroyView, so every view update depends on the
     * sheet still being shown.
     */
    private BillingBinding binding;
    private BillingManager billingManager;

    /**
     * Filled by exact SKU id in onProductsQueried; an id the store did not return stays null, and
     * bindContent then hides that button or shows an error.
     */
    private SkuDetails fullscreenProduct;
    private SkuDetails supportOneProduct;
    private SkuDetails supportTwoProduct;
    private SkuDetails supportThreeProduct;

    /**
     * The only place where the manager and mode are set, so the sheet must be created through this
     * method.
     */
    public static SupportBottomSheet newInstance(BillingManager billingManager, boolean billingMode) {
        SupportBottomSheet sheet = new SupportBottomSheet();
        sheet.init(billingManager, billingMode);
        return sheet;
    }

    /**
     * Queries whenever Play Services is present, a manager exists and the last setup code is not
     * BILLING_UNAVAILABLE. With responseCode still -1, the request goes through and whenConnected
     * connects first.
     */
    private void loadProducts() {
        if (AppUtils.isGooglePlayServicesAvailable(activity) && billingManager != null &&
                billingManager.responseCode != BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            // These ids must match the string comparisons in onProductsQueried, so adding a
            // product means changing both places.
            List<String> skuList = new ArrayList<>();
            skuList.add("fullscreen");
            skuList.add("support_one");
            skuList.add("support_two");
            skuList.add("support_three");

            billingManager.requestProductDetails(BillingClient.SkuType.INAPP, skuList,
                    this::onProductsQueried);
        } else {
            // Support mode still shows its text and copy links without a product query; billing
            // mode keeps the state onActivityCreated set.
            if (!billingMode) {
                bindContent();
            }
        }
    }

    private void init(BillingManager billingManager, boolean billingMode) {
        this.billingManager = billingManager;
        this.billingMode = billingMode;
    }

    /**
     * The callback can arrive after the sheet is gone, hence the isAdded check. An OK result with
     * an empty list is treated as an error, while a non-empty list that lacks some ids leaves
     * those fields null.
     */
    private void onProductsQueried(int responseCode, List<SkuDetails> productDetailsList) {
        if (!isAdded()) return;
        if (responseCode == BillingClient.BillingResponse.OK && billingManager != null &&
                productDetailsList != null && productDetailsList.size() > 0) {
            for (SkuDetails productDetails : productDetailsList) {
                if (productDetails.getSku().equals("fullscreen")) {
                    fullscreenProduct = productDetails;
                }
                if (productDetails.getSku().equals("support_one")) {
                    supportOneProduct = productDetails;
                }
                if (productDetails.getSku().equals("support_two")) {
                    supportTwoProduct = productDetails;
                }
                if (productDetails.getSku().equals("support_three")) {
                    supportThreeProduct = productDetails;
                }
            }
            bindContent();
        } else {
            showError(getString(R.string.billing_error));
        }
    }

    /**
     * The sheet is dismissed even when nothing is launched because the product or manager is
     * missing.
     */
    private void onFullscreenClicked(View v) {
        if (fullscreenProduct != null && billingManager != null) {
            billingManager.launchPurchase(fullscreenProduct);
        }
        dismiss();
    }

    /**
     * The rewarded-ad dialog and its analytics event only happen when the host is MainActivity;
     * any other host just closes the sheet.
     */
    private void onFreeTrialClicked(View v) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showRewardedAdDialog();

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
            analytics.logEvent("open_free_rewarded_premium", null);
        }
        dismiss();
    }

    private void onSupportOneClicked(View v) {
        if (supportOneProduct != null && billingManager != null) {
            billingManager.launchPurchase(supportOneProduct);
        }
        dismiss();
    }

    private void onSupportTwoClicked(View v) {
        if (supportTwoProduct != null && billingManager != null) {
            billingManager.launchPurchase(supportTwoProduct);
        }
        dismiss();
    }

    private void onSupportThreeClicked(View v) {
        if (supportThreeProduct != null && billingManager != null) {
            billingManager.launchPurchase(supportThreeProduct);
        }
        dismiss();
    }

    /**
     * itemsToSpan and spanList are paired by index and must be the same length. An empty text
     * returns before any span is set. The accent link colour, the transparent highlight and
     * LinkMovementMethod make the spans tappable without a press flash.
     */
    private void applySpans(TextView textView, List<String> itemsToSpan, List<ClickableSpan> spanList) {
        if (textView.getText().length() < 1) {
            return;
        }
        SpannableString spannableString = new SpannableString(textView.getText());

        for (int i = 0; i < itemsToSpan.size(); i++) {
            String item = itemsToSpan.get(i);
            ClickableSpan span = spanList.get(i);
            // Only the first occurrence is linked. For example, a 13-character item found at index
            // 40 gets the span 40 to 53.
            int startSpan = textView.getText().toString().indexOf(item);
            int endSpan = startSpan + item.length();
            spannableString.setSpan(span, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int textColor = getResources().getColor(R.color.colorAccent);
        textView.setLinkTextColor(textColor);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows the content view first, so the later showError call in billing mode replaces it again
     * when the fullscreen price is missing. In support mode, a button without a price is set to
     * GONE even if updateButtons made it visible.
     */
    private void bindContent() {
        binding.billingLoadingSpinner.setVisibility(View.GONE);
        binding.billingErrorView.setVisibility(View.INVISIBLE);
        binding.billingView.setVisibility(View.VISIBLE);

        if (billingMode) {
            binding.billingTitle.setText(getString(R.string.billing_title));
            binding.billingDescriptionPart1.setText(getString(R.string.billing_description_part_1, "Televizo"));
            binding.billingDescriptionPart2.setText(getString(R.string.billing_description_part_2, "Televizo"));
            binding.billingDescriptionPart3.setText(getString(R.string.billing_description_part_3));

            //Fullscreen product
            if (fullscreenProduct != null && fullscreenProduct.getPrice() != null) {
                binding.billingBuyButton1.setText(getString(R.string.billing_purchase,
                        fullscreenProduct.getPrice()));
                binding.billingBuyButton2.setText(getString(R.string.billing_1_hour_free));
            } else {
                showError(getString(R.string.billing_error));
            }
        } else {//Support us
            binding.billingTitle.setText(getString(R.string.item_support_us));
            binding.billingDescriptionPart1.setText(getString(R.string.support_us_description_part_1,
                    "Televizo"));
            binding.billingDescriptionPart2.setText(getString(R.string.support_us_description_part_2));
            // These three format arguments must equal the strings in setupCopyLinks, or applySpans
            // will not find them in the text.
            binding.billingDescriptionPart3.setText(getString(R.string.support_us_description_part_3,
                    "donate@mail.example", "E000000000001", "Z000000000002"));

            setupCopyLinks(binding.billingDescriptionPart3);

            //Support Us Products
            if (supportOneProduct != null && supportOneProduct.getPrice() != null) {
                binding.billingBuyButton1.setText(supportOneProduct.getPrice());
            } else {
                binding.billingBuyButton1.setVisibility(View.GONE);
            }
            if (supportTwoProduct != null && supportTwoProduct.getPrice() != null) {
                binding.billingBuyButton2.setText(supportTwoProduct.getPrice());
            } else {
                binding.billingBuyButton2.setVisibility(View.GONE);
            }
            if (supportThreeProduct != null && supportThreeProduct.getPrice() != null) {
                binding.billingBuyButton3.setText(supportThreeProduct.getPrice());
            } else {
                binding.billingBuyButton3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each span copies one of the values placed in the third description part and confirms with a
     * toast. If no clipboard service is returned, only the toast appears. Overriding
     * updateDrawState removes the underline while keeping the link colour.
     */
    private void setupCopyLinks(TextView v) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);

        ClickableSpan emailClick = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                ClipData clip = ClipData.newPlainText("Televizo", "donate@mail.example");
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                AppUtils.showToast(activity, getString(R.string.app_text_copied), Toast.LENGTH_SHORT);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan accountNumberClick = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                ClipData clip = ClipData.newPlainText("Televizo", "E000000000001");
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                AppUtils.showToast(activity, getString(R.string.app_text_copied), Toast.LENGTH_SHORT);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan promocodeClick = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                ClipData clip = ClipData.newPlainText("Televizo", "Z000000000002");
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                AppUtils.showToast(activity, getString(R.string.app_text_copied), Toast.LENGTH_SHORT);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The span order must follow itemsToSpan below, because applySpans pairs them by index.
        List<ClickableSpan> spans = new ArrayList<>();
        spans.add(emailClick);
        spans.add(accountNumberClick);
        spans.add(promocodeClick);

        List<String> itemsToSpan = new ArrayList<>();
        itemsToSpan.add("donate@mail.example");
        itemsToSpan.add("E000000000001");
        itemsToSpan.add("Z000000000002");

        applySpans(v, itemsToSpan, spans);
    }

    /**
     * Runs before the products arrive and sets visibility, margins and click listeners;
     * bindContent later sets the texts and may hide buttons. Billing mode always shows button 1,
     * shows button 2 except on TV devices and hides button 3. Support mode needs responseCode to
     * be exactly OK, so with -1 all three buttons are hidden even if products later load.
     */
    private void updateButtons() {
        if (billingMode) {
            ((ViewGroup.MarginLayoutParams) binding.billingBuyButton1.getLayoutParams())
                    .setMarginStart(0);
            binding.billingBuyButton1.setVisibility(View.VISIBLE);
            binding.billingBuyButton3.setVisibility(View.GONE);
            binding.billingBuyButton1.setOnClickListener(this::onFullscreenClicked);

            if (!AppUtils.isTvDevice(activity)) {
                binding.billingBuyButton2.setVisibility(View.VISIBLE);
                binding.billingBuyButton2.setOnClickListener(this::onFreeTrialClicked);
            } else {
                binding.billingBuyButton2.setVisibility(View.GONE);
            }
            return;
        }
        //Support Us
        if (AppUtils.isGooglePlayServicesAvailable(activity) && billingManager != null &&
                billingManager.responseCode == BillingClient.BillingResponse.OK) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) binding.billingBuyButton1.getLayoutParams();

            int orientation = this.getResources().getConfiguration().orientation;
            // Button 1 gets a 20dp start margin in landscape and none in portrait; billing mode
            // always resets it to 0.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.setMarginStart(DensityUtils.dpToPx(activity, 20));
            } else {
                layoutParams.setMarginStart(0);
            }

            // Support items already recorded as purchased in AppSettings are hidden, so each can
            // be bought only once from here.
            AppSettings appSettings = AppSettings.getInstance(activity);
            binding.billingBuyButton1.setVisibility(appSettings.isSupportOnePurchased() ? View.GONE :
                    View.VISIBLE);
            binding.billingBuyButton2.setVisibility(appSettings.isSupportTwoPurchased() ? View.GONE :
                    View.VISIBLE);
            binding.billingBuyButton3.setVisibility(appSettings.isSupportThreePurchased() ? View.GONE :
                    View.VISIBLE);

            binding.billingBuyButton1.setOnClickListener(this::onSupportOneClicked);
            binding.billingBuyButton2.setOnClickListener(this::onSupportTwoClicked);
            binding.billingBuyButton3.setOnClickListener(this::onSupportThreeClicked);
        } else {
            binding.billingBuyButton1.setVisibility(View.GONE);
            binding.billingBuyButton2.setVisibility(View.GONE);
            binding.billingBuyButton3.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the content view's space, so the sheet height does not collapse behind the
     * error text.
     */
    private void showError(String message) {
        binding.billingLoadingSpinner.setVisibility(View.GONE);
        binding.billingView.setVisibility(View.INVISIBLE);
        binding.billingErrorView.setVisibility(View.VISIBLE);
        binding.billingErrorView.setText(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binding.billingBuyButton1.getVisibility() == View.VISIBLE) {
            binding.billingBuyButton1.requestFocus();
        } else if (binding.billingBuyButton2.getVisibility() == View.VISIBLE) {
            binding.billingBuyButton2.requestFocus();
        } else if (binding.billingBuyButton3.getVisibility() == View.VISIBLE) {
            binding.billingBuyButton3.requestFocus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity must be set before updateButtons and loadProducts, which both use it.
        activity = getActivity();
        // The behaviour is attached to the root's parent container. Expanding and skipping the
        // collapsed state makes the sheet open fully and close straight to hidden.
        View v = (View) binding.getRoot().getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(v);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);

        binding.billingLoadingSpinner.setVisibility(View.VISIBLE);
        binding.billingErrorView.setVisibility(View.INVISIBLE);
        binding.billingView.setVisibility(View.INVISIBLE);

        // Only billing mode stops here. Support mode always continues, and loadProducts' else
        // branch then shows its text without prices.
        if ((billingManager == null ||
                billingManager.responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE ||
                !AppUtils.isGooglePlayServicesAvailable(activity)) && billingMode) {
            showError(getString(R.string.billing_not_available));
        } else {
            updateButtons();
            loadProducts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created here and used by every later step, starting with onActivityCreated.
        binding = BillingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released here, so callbacks arriving after this point must not touch the views.
        binding = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Close bottom sheet on configuration changes
        this.dismiss();
    }
}
