/*
 * Shows a user's earnings screen. It loads the user's active payment tickets first, adds up the
 * ones still pending, and then loads the earnings totals and history. The pending sum is moved
 * from the unpaid figure to the paid figure before populateViewData fills the amounts, the
 * circular bar and the history list. Those adjusted figures stay in paymentRequestPaid and
 * paymentRequestFor. The request-payment button reads them, and after a confirmation dialog a
 * successful payment request moves the whole unpaid amount into paid. Every asynchronous callback
 * and view helper checks isAttached, so nothing touches views or resources once the host has
 * detached.
 */
package com.lorlezo.iSnap2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.api.ApiUtils;
import com.lorlezo.iSnap2.api.NetworkEngine;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.UserModel;
import com.lorlezo.iSnap2.interfaces.OnFragmentClosedListener;
import com.lorlezo.iSnap2.models.api.responses.ApiErrorResponse;
import com.lorlezo.iSnap2.models.api.responses.ApiResponseEarningsData;
import com.lorlezo.iSnap2.models.api.responses.ApiResponsePaymentTickets;
import com.lorlezo.iSnap2.models.api.responses.EarningCategoryData;
import com.lorlezo.iSnap2.models.api.responses.EarningTotalsData;
import com.lorlezo.iSnap2.models.api.responses.PaymentTicket;
import com.lorlezo.iSnap2.models.api.responses.PostResponseBase;
import com.lorlezo.iSnap2.models.app.EarningsModel;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.InterfaceMissingException;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.RecyclerViewDivider;
import com.lorlezo.iSnap2.utils.adapters.EarningsRecyclerViewAdapter;
import com.lorlezo.iSnap2.utils.components.CircleProgressBar;
import com.lorlezo.iSnap2.utils.components.LockableScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EarningsFragment extends Fragment implements View.OnClickListener
{
    private static final String LOG_TAG_EARNINGS = "EarningsData";
    private static final String LOG_TAG_PAYMENT = "RequestPayment";
    /**
     * This is the threshold checked in onClick. It also caps the circular bar (initViewElements).
     */
    private static final double MIN_AMOUNT_TO_REQUEST_PAY = 50.0;

    /**
     * Host callback used to close this screen or restart it. It is set in onAttach and cleared in
     * onDetach, so it is only valid while isAttached is true.
     */
    private OnFragmentClosedListener listener;
    /**
     * True between onAttach and onDetach. Network callbacks and view helpers return early when it
     * is false, because getString and listener need an attached host.
     */
    private boolean isAttached;

    private Activity activity;
    private UserModel userModel;
    private NetworkEngine networkEngine;
    /**
     * Unpaid amount that can be requested, after pending tickets have been subtracted. onClick
     * compares it with the minimum, and requestPayment sends it. It stays 0.0 until
     * populateViewData runs, and it is reset to 0.0 after a successful request.
     */
    private double paymentRequestFor = 0.0;
    /**
     * Paid amount as shown, including pending tickets. It is kept so that a successful request can
     * add paymentRequestFor to it and redraw the amounts without reloading.
     */
    private double paymentRequestPaid = 0.0;

    private RecyclerView rvHistory;
    private TextView tvAmountPaid;
    private TextView tvLabelPaid;
    private TextView tvAmountTotal;
    private TextView tvLabelTotal;
    private TextView tvAmountUnpaid;
    private TextView tvLabelUnpaid;
    private CircleProgressBar pbCircular;
    private Button btnRequestPayment;

    private TextView textViewErrorContent;
    private LinearLayout layoutErrorContent;
    private Button buttonErrorContent;

    private ProgressBar progressBar;
    /**
     * Holds all loaded content. Its scrolling is turned off until a non-empty history list is
     * shown.
     */
    private LockableScrollView layoutContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Use this fragment's own options menu
        // The activity is captured once here and then used for the connectivity checks, the
        // database, the dialogs and the list setup.
        this.activity = getActivity();
        this.networkEngine = NetworkEngine.getInstance();
        DatabaseHandler db = DatabaseHandler.getInstance(this.activity);
        // The current user's id from the local database is sent with all three requests: tickets,
        // earnings and payment.
        this.userModel = db.selectCurrentUser();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // initViewElements must run before hideContent and the loading chain, because those touch
        // the views it looks up.
        View view = inflater.inflate(R.layout.fragment_earnings, container, false);
        initViewElements(view);

        hideContent();
        // The earnings request is started from inside the tickets callback, because it needs the
        // pending total. Calling getEarningsData directly here would count pending requests as still
        // unpaid.
        getPaymentTickets();

        return view;
    }

    // ================================================================================
    // Overrides
    // ================================================================================

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        isAttached = true;

        // A host that does not implement OnFragmentClosedListener fails at attach time, rather
        // than later when the Done item or the error button is used.
        if (!(context instanceof OnFragmentClosedListener))
        {
            throw new InterfaceMissingException(context.toString() + " must implement OnFragmentClosedListener");
        }
        listener = (OnFragmentClosedListener) context;
    }

    @Override
    public void onDetach()
    {
        // The listener is released before the flag is cleared, and the cleared flag makes any
        // callbacks still in flight return early.
        listener = null;
        isAttached = false;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater)
    {
        // Clearing first removes items that other menus put there, so only the Done item from
        // menu_done is shown while this screen is open.
        menu.clear();
        inflater.inflate(R.menu.menu_done, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {
            // Done closes the screen through the host. It does not wait for any request still
            // running.
            case R.id.done:
                listener.onCloseFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ================================================================================
    // Helper methods
    // ================================================================================

    private void showContent()
    {
        if (!isAttached)
        {
            return;
        }

        // The button is only enabled once amounts are on screen, so onClick never acts on the
        // initial 0.0 values.
        btnRequestPayment.setEnabled(true);

        progressBar.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
        layoutErrorContent.setVisibility(View.GONE);
    }

    private void hideContent()
    {
        if (!isAttached)
        {
            return;
        }

        // The button is disabled while loading so that no request can be built from stale or unset
        // amounts.
        btnRequestPayment.setEnabled(false);

        layoutContent.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        layoutErrorContent.setVisibility(View.GONE);
    }

    private void showErrorContent(String errorMessage)
    {
        if (!isAttached)
        {
            return;
        }

        layoutContent.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        layoutErrorContent.setVisibility(View.VISIBLE);

        // In this panel the button reads "exit" and closes the screen, unlike the no-internet
        // panel, whose button retries.
        buttonErrorContent.setText(getString(R.string.text_exit));
        textViewErrorContent.setText(errorMessage);
        // The listener is read when the button is tapped, not when the panel is set up.
        buttonErrorContent.setOnClickListener(view -> listener.onCloseFragment());
    }

    private void showErrorNoInternet(String errorMessage)
    {
        if (!isAttached)
        {
            return;
        }

        layoutContent.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        layoutErrorContent.setVisibility(View.VISIBLE);

        buttonErrorContent.setText(getString(R.string.dialog_button_retry));
        textViewErrorContent.setText(errorMessage);
        // Retry replaces this screen with a fresh EarningsFragment, which runs the whole
        // tickets-then-earnings chain again from onCreateView.
        buttonErrorContent.setOnClickListener(view -> listener.onRestartFragment(new EarningsFragment(), "EarningsFragment"));
    }

    // ================================================================================
    // Elements / Controls
    // ================================================================================

    private void initViewElements(View view)
    {
        if (!isAttached)
        {
            return;
        }

        this.tvLabelPaid = view.findViewById(R.id.earnings_paid_label_text);
        this.tvLabelTotal = view.findViewById(R.id.earnings_total_label_text);
        this.tvLabelUnpaid = view.findViewById(R.id.circular_progress_bar_text_status);
        this.tvAmountPaid = view.findViewById(R.id.earnings_paid_amount_text);
        this.tvAmountTotal = view.findViewById(R.id.earnings_total_amount_text);
        this.tvAmountUnpaid = view.findViewById(R.id.circular_progress_bar_text_amount);
        this.pbCircular = view.findViewById(R.id.circular_progress_bar);
        this.pbCircular.setMin(0);
        this.pbCircular.setMax((int) MIN_AMOUNT_TO_REQUEST_PAY);
        this.rvHistory = view.findViewById(R.id.earnings_recycler_view);
        btnRequestPayment = view.findViewById(R.id.earnings_request_payment_button);
        btnRequestPayment.setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);
        layoutContent = view.findViewById(R.id.earnings_content_layout);
        layoutErrorContent = view.findViewById(R.id.error_content_layout);
        buttonErrorContent = view.findViewById(R.id.error_content_button);
        textViewErrorContent = view.findViewById(R.id.error_content_text);

        // Scrolling stays locked until showEarningsList finds history entries to show.
        layoutContent.setScrollable(false);
    }

    // ================================================================================
    // Download

    private void getPaymentTickets()
    {
        // With no connection, neither request is made and the retry panel replaces the spinner.
        if (!NetworkUtils.isConnectingToInternet(activity))
        {
            showErrorNoInternet(getString(R.string.dialog_message_connectivity));
            return;
        }

        // Only the user's active payment requests are fetched here. Their pending amounts are
        // needed before the earnings totals can be adjusted.
        Call<ApiResponsePaymentTickets> call = networkEngine.getPaymentRequestsActive(this.userModel.getId());

        call.enqueue(new Callback<ApiResponsePaymentTickets>()
        {
            @Override
            public void onResponse(@NonNull Call<ApiResponsePaymentTickets> call, @NonNull Response<ApiResponsePaymentTickets> response)
            {
                // The screen may have been left while the tickets were on their way.
                if (!isAttached)
                {
                    return;
                }

                // A successful response with a null body still goes on to load earnings, with
                // pendingTotal left at 0.0.
                if (response.isSuccessful())
                {
                    ApiResponsePaymentTickets apiResponsePaymentTickets = response.body();
                    double pendingTotal = 0.0;

                    if (apiResponsePaymentTickets != null)
                    {
                        // Only tickets whose status code maps to Pending are summed, and tickets
                        // with any other status add nothing. For example, pending tickets of 20.0
                        // and 10.0 plus one ticket in another state of 15.0 give pendingTotal =
                        // 30.0.
                        for (PaymentTicket paymentTicket : apiResponsePaymentTickets.getPaymentTickets())
                        {
                            EnumTypes.PaymentTicketStatus status = EnumTypes.PaymentTicketStatus.getPaymentTicketStatusByCode(paymentTicket.getStatus());
                            if (status == EnumTypes.PaymentTicketStatus.Pending)
                            {
                                pendingTotal += paymentTicket.getAmount();
                            }
                        }
                    }

                    // The earnings request starts only after the tickets have been counted, so the
                    // pending sum is known when the totals arrive.
                    getEarningsData(pendingTotal);
                } else
                {
                    ApiErrorResponse errorResponse = ApiUtils.getApiError(response, getString(R.string.dialog_message_earnings_failed), "PaymentTickets");

                    handleFailedApiCall(errorResponse.getError());
                    // Without the tickets the earnings are not asked for: the error panel
                    // replaces the spinner.
                    showErrorContent(errorResponse.getError());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponsePaymentTickets> call, @NonNull Throwable t)
            {
                if (!isAttached)
                {
                    return;
                }

                Logging.crashlytics(t);
                String errorMessage = getString(R.string.dialog_message_earnings_failed) + t.getMessage();
                handleFailedApiCall(errorMessage);
                showErrorContent(errorMessage);
            }
        });
    }

    private void getEarningsData(double pendingTotal)
    {
        // The connection is checked again because some time may have passed while the tickets
        // request was running.
        if (!NetworkUtils.isConnectingToInternet(activity))
        {
            showErrorNoInternet(getString(R.string.dialog_message_connectivity));
            return;
        }

        Call<ApiResponseEarningsData> call = networkEngine.getEarnings(this.userModel.getId());

        call.enqueue(new Callback<ApiResponseEarningsData>()
        {
            @Override
            public void onResponse(@NonNull Call<ApiResponseEarningsData> call, @NonNull Response<ApiResponseEarningsData> response)
            {
                // A failure here goes only to the log and the error panel; handleFailedApiCall and
                // its dialog are not used for earnings.
                if (response.isSuccessful())
                {
                    Logging.info(LOG_TAG_EARNINGS, "Successfully retrieved earnings data.");

                    // Show earnings data in the UI

                    ApiResponseEarningsData earningsData = response.body();
                    if (earningsData != null)
                    {
                        // When the server reports no paid, unpaid or revoked entries at all, the
                        // totals object is not read, and the screen shows zeros with an empty
                        // history.
                        if ((earningsData.getPaidCount() + earningsData.getUnpaidCount() + earningsData.getRevokedCount()) == 0)
                        {
                            populateViewData(0.0, 0.0, new ArrayList<>());
                            return;
                        }

                        EarningTotalsData earningTotalsData = earningsData.getTotalsData();
                        List<EarningsModel> earningsList = extractEarningsList(earningsData);

                        double amountPaidTotal = earningTotalsData.getPaid();
                        double amountToBePaid = earningTotalsData.getUnpaid();

                        // Pending requests count as paid on this screen. Example: server paid
                        // 100.0 and unpaid 80.0 with pendingTotal 30.0 gives paid 130.0 and
                        // requestable 50.0, and the shown total is still 180.0.
                        amountPaidTotal += pendingTotal;
                        amountToBePaid -= pendingTotal;

                        populateViewData(amountPaidTotal, amountToBePaid, earningsList);
                    } else
                    {
                        // A null body is shown as zero earnings rather than as an error.
                        populateViewData(0.0, 0.0, new ArrayList<>());
                    }
                } else
                {
                    ApiErrorResponse apiError = ApiUtils.getApiError(response, "Could not get your earnings at this time.", "Earnings");
                    Logging.error(LOG_TAG_EARNINGS, "Could not retrieve earnings data. Error: " + apiError.getError());

                    // populateViewData runs first and switches to the content, then
                    // showErrorContent hides it again. The order matters: reversed, the content
                    // would cover the error panel.
                    populateViewData(0.0, 0.0, new ArrayList<>());
                    showErrorContent("There was a problem with retrieving your earnings. " + apiError.getError());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponseEarningsData> call, @NonNull Throwable t)
            {
                Logging.error(LOG_TAG_EARNINGS, "Could not retrieve earnings data. Error: " + t.getMessage());
                Logging.crashlytics(t);

                // As with an unsuccessful response, the zeros are stored first and the error panel
                // ends up on top.
                populateViewData(0.0, 0.0, new ArrayList<>());
                showErrorContent("There was a problem with retrieving your earnings. Error: " + t.getMessage());
            }
        });
    }

    /**
     * Input -> Current amount paid, amount that can be requested to pay and the history list of earnings
     */
    private void populateViewData(double amountPaid, double amountToPay, List<EarningsModel> earningsData)
    {
        if (!isAttached)
        {
            return;
        }

        showContent();

        // These fields are what onClick and requestPayment later read, so they must hold the
        // adjusted figures and not the raw server totals.
        this.paymentRequestPaid = amountPaid;
        this.paymentRequestFor = amountToPay;

        this.tvLabelPaid.setText(getString(R.string.earnings_label_paid));
        this.tvLabelTotal.setText(getString(R.string.earnings_label_total));
        this.tvLabelUnpaid.setText(getString(R.string.earnings_label_unpaid));

        this.showAmounts(amountPaid, amountToPay);
        this.showUnpaidProgress(amountToPay);
        this.showEarningsList(earningsData);

        // The view is scrolled back to the top after every fill, including the zero-value fills on
        // the error paths.
        layoutContent.smoothScrollTo(0, 0);
    }

    private void showAmounts(double amountPaid, double amountToPay)
    {
        // Amounts are shown with a euro sign and two decimals. The decimal separator follows the
        // device locale, so 130.5 appears as €130.50 or €130,50.
        this.tvAmountPaid.setText(String.format(Locale.getDefault(), "€%.2f", amountPaid));
        // The total is the sum of the other two. Because pending was moved from one to the other,
        // it equals the server's paid plus unpaid.
        this.tvAmountTotal.setText(String.format(Locale.getDefault(), "€%.2f", amountPaid + amountToPay));
        this.tvAmountUnpaid.setText(String.format(Locale.getDefault(), "€%.2f", amountToPay));
    }

    private List<EarningsModel> extractEarningsList(ApiResponseEarningsData earningsData)
    {
        List<EarningsModel> earnings = new ArrayList<>();
        List<EarningCategoryData> paid = earningsData.getPaidEarnings();
        List<EarningCategoryData> unpaid = earningsData.getUnpaidEarnings();
        List<EarningCategoryData> revoked = earningsData.getRevokedEarnings();

        // Entries are appended in the order paid, unpaid, revoked, each group in server order,
        // with no sorting. A null or empty group is skipped.
        if (paid != null && !paid.isEmpty())
        {
            for (EarningCategoryData earningCategoryData : paid)
            {
                earnings.add(getEarningsModel(earningCategoryData, EnumTypes.EarningStatus.Paid));
            }
        }
        if (unpaid != null && !unpaid.isEmpty())
        {
            for (EarningCategoryData earningCategoryData : unpaid)
            {
                earnings.add(getEarningsModel(earningCategoryData, EnumTypes.EarningStatus.Unpaid));
            }
        }
        if (revoked != null && !revoked.isEmpty())
        {
            for (EarningCategoryData earningCategoryData : revoked)
            {
                earnings.add(getEarningsModel(earningCategoryData, EnumTypes.EarningStatus.Revoked));
            }
        }

        return earnings;
    }

    private EarningsModel getEarningsModel(EarningCategoryData earningCategoryData, EnumTypes.EarningStatus earningStatus)
    {
        // Each server entry becomes one list row, and its status comes from the group it was found
        // in rather than from the entry itself.
        EarningsModel earnings = new EarningsModel();
        earnings.setEarningStatus(earningStatus);
        earnings.setAmount(earningCategoryData.getAmount());
        earnings.setUploadDate(earningCategoryData.getDate());
        earnings.setImageUrl(earningCategoryData.getThumbnailUrl());
        earnings.setDescription(earningCategoryData.getDescription());

        return earnings;
    }

    private void showEarningsList(List<EarningsModel> earningsData)
    {
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this.activity);
        this.rvHistory.setLayoutManager(verticalLayoutManager);
        this.rvHistory.setHasFixedSize(true);
        this.rvHistory.addItemDecoration(new RecyclerViewDivider(this.activity));

        // A new adapter is built on each call, with the list passed in.
        EarningsRecyclerViewAdapter adapter = new EarningsRecyclerViewAdapter(earningsData);
        this.rvHistory.setAdapter(adapter);

        // Enable scrolling if the history list is not empty
        layoutContent.setScrollable(!CollectionUtils.isEmpty(earningsData));
    }

    private void showUnpaidProgress(double amountToPay)
    {
        // The bar stops at the request minimum. With 72.4 unpaid it is set to 50, and anything at
        // or below 50 is shown as its value.
        if (amountToPay > MIN_AMOUNT_TO_REQUEST_PAY)
        {
            pbCircular.setProgressWithAnimation((float) MIN_AMOUNT_TO_REQUEST_PAY);
        } else
        {
            // The amount is cut to a whole number, so 37.9 draws as 37.
            pbCircular.setProgressWithAnimation((int) amountToPay);
        }
    }

    private void paymentRequestNotify()
    {
        // With no connection, a dialog is shown and no confirmation is asked for.
        if (!NetworkUtils.isConnectingToInternet(this.activity))
        {
            NetworkUtils.showNoInternetConnectionDialog(this.activity);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        // The confirmation text gets the requestable amount filled into the format held in the
        // string resource, using the device locale.
        builder.setMessage(String.format(Locale.getDefault(), getString(R.string.message_request_payment_notice), paymentRequestFor));
        builder.setPositiveButton(R.string.dialog_button_request, (dialogInterface, i) ->
        {
            dialogInterface.dismiss();
            // The request is only sent from the positive button; cancelling or dismissing the
            // dialog sends nothing.
            requestPayment();
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestPayment()
    {
        if (!NetworkUtils.isConnectingToInternet(this.activity))
        {
            NetworkUtils.showNoInternetConnectionDialog(this.activity);
            return;
        }

        // The amount sent is the value currently held in paymentRequestFor, which is the server
        // unpaid total minus pending tickets.
        Call<PostResponseBase> call = networkEngine.requestPayment(this.userModel.getId(), paymentRequestFor);

        call.enqueue(new Callback<PostResponseBase>()
        {
            @Override
            public void onResponse(@NonNull Call<PostResponseBase> call, @NonNull Response<PostResponseBase> response)
            {
                if (!isAttached)
                {
                    return;
                }

                if (response.isSuccessful())
                {
                    Logging.info(LOG_TAG_PAYMENT, "Successfully requested a payment.");

                    // The screen is updated locally without reloading. Example: paid 130.0 and
                    // requestable 50.0 become 180.0 and 0.0, so a second tap hits the minimum
                    // dialog.
                    paymentRequestPaid += paymentRequestFor;
                    paymentRequestFor = 0.0;
                    showAmounts(paymentRequestPaid, paymentRequestFor);
                    showUnpaidProgress(paymentRequestFor);

                    // Show success message
                    PostResponseBase postResponseBase = response.body();
                    if (postResponseBase != null)
                    {
                        // A success dialog appears only when the server sends a non-blank message.
                        // Otherwise the redrawn amounts are the only sign of success.
                        if (StringUtils.isNotBlank(postResponseBase.getMessage()))
                        {
                            showRequestPaymentSuccessDialog(postResponseBase.getMessage());
                        }
                    }
                } else
                {
                    // An unsuccessful response leaves the amounts and the bar unchanged, so the
                    // user can try again.
                    ApiErrorResponse apiErrorResponse = ApiUtils.getApiError(response, getString(R.string.dialog_message_request_payment_failed), "RequestPayment");
                    handleFailedApiCall(apiErrorResponse.getError());
                }
            }

            @Override
            public void onFailure(@NonNull Call<PostResponseBase> call, @NonNull Throwable t)
            {
                if (!isAttached)
                {
                    return;
                }

                Logging.crashlytics(t);
                // On a network failure only the generic string resource is shown; the exception
                // text itself goes to Crashlytics.
                handleFailedApiCall(getString(R.string.dialog_message_request_payment_failed));
            }
        });
    }

    private void handleFailedApiCall(String errorMessage)
    {
        // Everything passed in is logged under the payment tag, including failures of the tickets
        // request.
        Logging.error(LOG_TAG_PAYMENT, errorMessage);
        // Errors from all three requests end up here as a message dialog with an empty title. The
        // loaded content stays as it is; a failed tickets request also shows the error panel.
        DialogUtils.showMessageDialog(this.activity, "", errorMessage);
    }

    private void showRequestPaymentSuccessDialog(String message)
    {
        // The success message is posted one second later on the calling thread's Looper, so it
        // appears after the confirmation dialog has closed.
        new Handler().postDelayed(() -> DialogUtils.showMessageDialog(activity, "", message), 1000);
    }

    // ========================================
    // Button handlers
    // ========================================

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.earnings_request_payment_button:
                // The comparison is strict, so exactly 50.0 may be requested while 49.99 gets the
                // minimum notice. Before any data has loaded, the value is 0.0.
                if (paymentRequestFor < MIN_AMOUNT_TO_REQUEST_PAY)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setCancelable(true);

                    builder.setMessage(R.string.message_request_payment_minimum_not_met);
                    builder.setPositiveButton(R.string.dialog_button_got_it, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else
                {
                    // At or above the minimum, the request still needs confirmation; nothing is
                    // sent from this click alone.
                    paymentRequestNotify();
                }
                break;
            
            default:
                break;
        }
    }
}
