/*
 * Runs the payment step of an order flow. It draws progress dots, asks the server which payment
 * methods to show, and asks it for the order's distance and cost, then waits for the user to pick
 * one of four radio options. onCreateView calls init first, because init fills activity1, context,
 * fragmentManager and lang, and the dots, both network calls and the listeners read those later.
 * Each Retrofit call runs asynchronously and either updates views on success or shows the error
 * message in a toast. A pick unchecks the other three options and, after a delay, opens
 * ConfirmOrderFragment with the order and a payment id from "1" to "4".
 */
package com.velleren.user.mandobak.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.beans.DistanceResponse;
import com.velleren.user.mandobak.beans.Order_pref;
import com.velleren.user.mandobak.beans.PaymentMethodsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentFragment extends Fragment {
    View view;
    AppCompatActivity activity1;
    Context context;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    ImageView menu, back;
    TextView title;
    ConnectionDetection connectionDetection;
    Typeface typeface;
    String lang;
    LinearLayout cash, debit, credit, wallet, linearLayout;
    RadioButton radio_cash, radio_debit, radio_credit, radio_wallet;
    TextView charge, txt1, txt2, txt3, txt4;
    /**
     * The indicator views built by createDots; the array is replaced each time createDots runs.
     */
    ImageView[] dots;
    /**
     * The order received under the argument key "order"; it goes unchanged to the confirm screen,
     * and its pick-up and destination addresses feed the distance request.
     */
    Order_pref order;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager, which
        // adds the returned view to the container itself.
        view = inflater.inflate(R.layout.fragment_payment, container, false);
        // Must run before the lines below, since they read activity1, lang and fragmentManager,
        // which init sets.
        init();
        if (getArguments() != null) {
            // Stays null when the fragment was created without arguments.
            order = (Order_pref) getArguments().getSerializable("order");
        }
        cash = view.findViewById(R.id.cash);
        debit = view.findViewById(R.id.debit);
        credit = view.findViewById(R.id.credit);
        wallet = view.findViewById(R.id.wallet);
        charge = view.findViewById(R.id.charge);

        radio_cash = view.findViewById(R.id.radio_cash);
        radio_debit = view.findViewById(R.id.radio_debit);
        radio_credit = view.findViewById(R.id.radio_credit);
        radio_wallet = view.findViewById(R.id.radio_wallet);

        txt1 = view.findViewById(R.id.txt1);
        txt2 = view.findViewById(R.id.txt2);
        txt3 = view.findViewById(R.id.txt3);
        txt4 = view.findViewById(R.id.txt4);

        linearLayout = view.findViewById(R.id.dotslayout);
        // payment is the fourth of five order steps
        createDots(3);
        // Both requests are sent at once without waiting for each other, so their answers can
        // arrive in either order; they write to different views, so the order does not matter.
        getPaymentMethods();
        calculateDistance();

        // Unchecking the other three buttons fires their listeners with isChecked false; those
        // listeners skip their whole body, so the calls do not cascade back here.
        radio_cash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_credit.setChecked(false);
                    radio_debit.setChecked(false);
                    radio_wallet.setChecked(false);
                    // Navigation runs 500 ms after the tap, on the looper of the thread that
                    // created this Handler, unless another option was picked or this screen was
                    // closed meanwhile. If the user left the app meanwhile, the confirm screen
                    // waits for the return.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This check lets a later pick cancel an earlier pending one: tap
                            // cash, then debit within 500 ms, and the cash runnable finds cash
                            // unchecked and returns, so only the debit runnable navigates.
                            if (!isAdded() || !radio_cash.isChecked())
                                return;
                            Fragment fragment = new ConfirmOrderFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("order", order);
                            // The id sent to the confirm screen depends only on which button was
                            // tapped: cash "1", debit "2", credit "3", wallet "4".
                            bundle.putString("payment_id", "1");
                            fragment.setArguments(bundle);
                            // replace swaps this screen out of R.id.container, and addToBackStack
                            // lets Back return here; commitAllowingStateLoss still commits if the
                            // activity state was already saved, at the cost of that change
                            // possibly not being restored.
                            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commitAllowingStateLoss();
                            // Clearing the button means returning via Back shows no option
                            // selected; the resulting false callback does nothing.
                            radio_cash.setChecked(false);
                        }
                    }, 500);
                }
            }
        });
        // Same pattern as cash, but navigates with payment id "2".
        radio_debit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_cash.setChecked(false);
                    radio_credit.setChecked(false);
                    radio_wallet.setChecked(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || !radio_debit.isChecked())
                                return;
                            Fragment fragment = new ConfirmOrderFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("order", order);
                            bundle.putString("payment_id", "2");
                            fragment.setArguments(bundle);

                            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commitAllowingStateLoss();
                            radio_debit.setChecked(false);

                        }
                    }, 500);
                }
            }
        });

        // Same pattern as cash, but navigates with payment id "3".
        radio_credit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_cash.setChecked(false);
                    radio_debit.setChecked(false);
                    radio_wallet.setChecked(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || !radio_credit.isChecked())
                                return;
                            Fragment fragment = new ConfirmOrderFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("order", order);
                            bundle.putString("payment_id", "3");
                            fragment.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commitAllowingStateLoss();

                            radio_credit.setChecked(false);

                        }
                    }, 500);
                }

            }
        });

        // Same pattern as cash, but navigates with payment id "4".
        radio_wallet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio_cash.setChecked(false);
                    radio_credit.setChecked(false);
                    radio_debit.setChecked(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || !radio_wallet.isChecked())
                                return;
                            Fragment fragment = new ConfirmOrderFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("order", order);
                            bundle.putString("payment_id", "4");
                            fragment.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commitAllowingStateLoss();

                            radio_wallet.setChecked(false);

                        }
                    }, 500);
                }
            }
        });

        return view;
    }

    /**
     * Takes the host's toolbar from the activity's layout rather than this fragment's view, sets
     * the title and back icon, and picks the title font from the saved language.
     */
    private void init() {
        // The cast requires the host to be an AppCompatActivity; any other host fails here.
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();
        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);
        title.setText(context.getResources().getString(R.string.app_name));
        back.setVisibility(View.VISIBLE);
        // Registers the toolbar as the activity's action bar each time this screen builds its
        // view.
        activity1.setSupportActionBar(toolbar);
        lang = SharedPrefManager.getInstance(activity1).getLang();
        // Only "en" and "ar" load a font; for any other language, typeface keeps its earlier
        // value, which is null on the first run.
        if (lang.equals("en")) {
            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/amaranth.regular.ttf");
        }
        if (lang.equals("ar")) {

            typeface = Typeface.createFromAsset(activity1.getAssets(), "fonts/ArbFONTS-beIN Black.ttf");
        }
        title.setTypeface(typeface);
    }


    /**
     * Rebuilds the indicator row with five dots, using current_position as a zero-based index;
     * createDots(3) marks the fourth dot active and the other four inactive. It does nothing when
     * the layout has no dotslayout.
     */
    private void createDots(int current_position) {
        if (linearLayout != null) {
            // Clearing first keeps repeated calls from adding a second row of dots.
            linearLayout.removeAllViews();

            int size = 5;
            dots = new ImageView[size];


            for (int i = 0; i < size; i++) {

                dots[i] = new ImageView(activity1);
                if (i == current_position) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(activity1, R.drawable.dot_shape));
                } else {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(activity1, R.drawable.inactive_dots));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the gap between dots varies with screen density.
                params.setMargins(8, 0, 8, 0);
                linearLayout.addView(dots[i], params);
            }
        }


    }

    /**
     * Asks the server for the payment methods for this user and language, then shows or hides each
     * row by the position of its entry in the returned list.
     */
    void getPaymentMethods() {
        Api_Service apiService =
                Config.getClient().create(Api_Service.class);

        // The third argument is the fixed string "1".
        Call<PaymentMethodsResponse> call = apiService.getPaymentMethods(SharedPrefManager.getInstance(activity1).getUser().getId(),
                lang, "1");

        call.enqueue(new Callback<PaymentMethodsResponse>() {
            @Override
            public void onResponse(Call<PaymentMethodsResponse> call, Response<PaymentMethodsResponse> response) {
                PaymentMethodsResponse paymentMethodsResponse = response.body();
                if (paymentMethodsResponse != null && paymentMethodsResponse.getSuccess() == 1) {
                    // When the request fails, success is not 1, or the list is empty, no
                    // visibility changes, so the rows keep the state set in the layout.
                    if (paymentMethodsResponse.getProduct() != null && paymentMethodsResponse.getProduct().size() > 0) {
//                        wallet
                        if (paymentMethodsResponse.getProduct().get(0) != null &&
                                paymentMethodsResponse.getProduct().get(0).getDisplay().equals("1")) {
                            txt4.setText(paymentMethodsResponse.getProduct().get(0).getName());
                            wallet.setVisibility(View.VISIBLE);
                        } else
                            wallet.setVisibility(View.GONE);
//                        credit
                        if (paymentMethodsResponse.getProduct().size() > 1 && paymentMethodsResponse.getProduct().get(1) != null &&
                                paymentMethodsResponse.getProduct().get(1).getDisplay().equals("1")) {
                            txt3.setText(paymentMethodsResponse.getProduct().get(1).getName());
                            credit.setVisibility(View.VISIBLE);
                        } else
                            credit.setVisibility(View.GONE);
//                        debit
                        if (paymentMethodsResponse.getProduct().size() > 2 && paymentMethodsResponse.getProduct().get(2) != null &&
                                paymentMethodsResponse.getProduct().get(2).getDisplay().equals("1")) {
                            txt2.setText(paymentMethodsResponse.getProduct().get(2).getName());
                            debit.setVisibility(View.VISIBLE);
                        } else
                            debit.setVisibility(View.GONE);
//                        cash
                        if (paymentMethodsResponse.getProduct().size() > 3 && paymentMethodsResponse.getProduct().get(3) != null &&
                                paymentMethodsResponse.getProduct().get(3).getDisplay().equals("1")) {
                            txt1.setText(paymentMethodsResponse.getProduct().get(3).getName());
                            cash.setVisibility(View.VISIBLE);
                        } else
                            cash.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentMethodsResponse> call, Throwable t) {
                // Network or parsing errors are shown as a short toast with the throwable's
                // message; the rows keep their current state.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the order's pick-up and destination addresses with the user id and language, and puts
     * the returned distance and cost into the charge text.
     */
    void calculateDistance() {
        Api_Service apiService =
                Config.getClient().create(Api_Service.class);

        Call<DistanceResponse> call = apiService.calculateDistance(SharedPrefManager.getInstance(activity1).getUser().getId(),
                lang, order.getPick_up_address(), order.getDestination_address());

        call.enqueue(new Callback<DistanceResponse>() {
            @Override
            public void onResponse(Call<DistanceResponse> call, Response<DistanceResponse> response) {
                DistanceResponse distanceResponse = response.body();
                if (distanceResponse != null && distanceResponse.getSuccess() == 1) {
                    // Reads the language again from preferences rather than from the lang field;
                    // any value other than "en" gets the Arabic sentence.
                    if (SharedPrefManager.getInstance(activity1).getLang().equals("en"))
                        charge.setText("The Total distance for your order is " + distanceResponse.getDistance() + " KM" + " and the total cost is " + distanceResponse.getCharge_cost() + " BHD");
                    else
                        charge.setText("المسافة الكلية لطلبك هي " + distanceResponse.getDistance() + " كم" + " و التكلفة الكلية هي  " + distanceResponse.getCharge_cost() + " BHD");
                }
            }

            @Override
            public void onFailure(Call<DistanceResponse> call, Throwable t) {
                // On failure the charge text keeps its current content, and only a toast shows the
                // error.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
