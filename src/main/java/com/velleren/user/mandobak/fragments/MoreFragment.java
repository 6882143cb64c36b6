/*
 * Builds the account menu screen: it shows the stored user's name, phone and picture, the order
 * count and wallet balance, and rows that open other screens. onCreateView calls init first,
 * because init sets activity1, context, fragmentManager and lang, which every later step reads.
 * init also starts getSettings, whose Retrofit callback is delivered on the main thread after
 * onCreateView returns, so order_no and amount are already found when it writes to them. The
 * wallet dialog stores its views in the txt2, txt3, debit and credit fields before calling
 * getPaymentMethods, whose callback fills in those fields. Logout asks for confirmation, then
 * calls the server, and clears local data only after the server reports success.
 */
package com.velleren.user.mandobak.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.velleren.user.mandobak.Api_Service;
import com.velleren.user.mandobak.Config;
import com.velleren.user.mandobak.ConnectionDetection;
import com.velleren.user.mandobak.R;
import com.velleren.user.mandobak.SharedPrefManager;
import com.velleren.user.mandobak.activities.Login_Activity;
import com.velleren.user.mandobak.activities.Payment;
import com.velleren.user.mandobak.activities.Payment2;
import com.velleren.user.mandobak.beans.Check_Model;
import com.velleren.user.mandobak.beans.PaymentMethodsResponse;
import com.velleren.user.mandobak.beans.SettingsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoreFragment extends Fragment
{

    /**
     * Root view inflated in onCreateView and searched for every row and label below.
     */
    View view;
    Context context;
    LinearLayout add_amount;
    /**
     * title is the toolbar label set in init; amount and order_no are filled in by the getSettings
     * callback.
     */
    TextView name, email,title,amount,order_no;
    /**
     * Labels inside the wallet dialog, reassigned each time the dialog opens and then written by
     * the getPaymentMethods callback.
     */
    TextView txt2,txt3;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    ImageView logo,back,menu;
    AppCompatActivity activity1;
    ConnectionDetection connectionDetection;
    ImageView back1,back2,back3,back4,back5,back7,notify,logout;
    /**
     * Language code read from SharedPrefManager in init; it picks the font, the arrow direction,
     * and is sent with every API call.
     */
    String lang;
    RelativeLayout address_rel,support_rel,settings_rel,complaint_rel,orders_rel,work_rel,image;
    /**
     * Payment option rows in the wallet dialog: debit matches list index 0 and credit matches
     * index 1 in getPaymentMethods.
     */
    LinearLayout debit,credit;
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_more2, container, false);
        // Must run before the SharedPrefManager lookups and lang checks below, which read
        // activity1 and lang as set by init.
        init();
        add_amount = view.findViewById(R.id.add_amount);
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        back1 = view.findViewById(R.id.back1);
        back2 = view.findViewById(R.id.back2);
        back3 = view.findViewById(R.id.back3);
        back4 = view.findViewById(R.id.back4);
        back5 = view.findViewById(R.id.back5);
        back7 = view.findViewById(R.id.back7);
        order_no = view.findViewById(R.id.order_no);
        amount = view.findViewById(R.id.amount);
        notify = view.findViewById(R.id.notify);
        logout = view.findViewById(R.id.logout);
        support_rel  = view.findViewById(R.id.support_rel);
        settings_rel  = view.findViewById(R.id.settings_rel);
        address_rel = view.findViewById(R.id.address_rel);
        work_rel = view.findViewById(R.id.work_rel);
        complaint_rel = view.findViewById(R.id.complaint_rel);
        orders_rel = view.findViewById(R.id.orders_rel);
        image = view.findViewById(R.id.image);
        logo = view.findViewById(R.id.logo);

        // Each header field is set only when the stored value is non-null, so a missing name,
        // phone or image leaves the layout's default.
        if (SharedPrefManager.getInstance(activity1).getUser().getName()!= null)
        {
            name.setText(SharedPrefManager.getInstance(activity1).getUser().getName());
        }

        if (SharedPrefManager.getInstance(activity1).getUser().getPhone()!= null)
        {
            email.setText(SharedPrefManager.getInstance(activity1).getUser().getPhone());
        }
        if (SharedPrefManager.getInstance(activity1).getUser().getImage()!= null)
        {
            Glide.with(activity1).load(SharedPrefManager.getInstance(activity1).getUser().getImage()).into(logo);
        }

        // Each row swaps R.id.container for its screen and adds the swap to the back stack, so
        // Back returns to this menu.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile fragment = new Profile();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });

        // Rotates the row arrows to point in reading direction: 90 degrees for Arabic (right to
        // left), -90 degrees for every other language.
        if (lang.equals("ar"))
        {
            back1.setRotation(90);
            back2.setRotation(90);
            back3.setRotation(90);
            back4.setRotation(90);
            back5.setRotation(90);
            back7.setRotation(90);
        }else
            {
                back1.setRotation(-90);
                back2.setRotation(-90);
                back3.setRotation(-90);
                back4.setRotation(-90);
                back5.setRotation(-90);
                back7.setRotation(-90);
            }


        add_amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Wallet top-up dialog. It is not cancelable, so only the cancel button closes it,
                // and it has a transparent full-screen window so the layout draws the whole look.
                final Dialog custom_view = new Dialog(context);
                custom_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
                custom_view.setContentView(R.layout.wallet_popup);
                custom_view.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                custom_view.setCancelable(false);
                custom_view.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                custom_view.show();


                txt3 = custom_view.findViewById(R.id.txt3);
                txt2 = custom_view.findViewById(R.id.txt2);
                debit = custom_view.findViewById(R.id.debit);
                credit = custom_view.findViewById(R.id.credit);

                // Called only after txt2, txt3, debit and credit are assigned above, because its
                // async callback sets their text and visibility.
                getPaymentMethods();


                // This local shadows the amount field; here it is the input for the top-up sum.
                final EditText amount = custom_view.findViewById(R.id.amount);
                Button cancel = custom_view.findViewById(R.id.cancel);

                debit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The trimmed input must be non-empty. For example, "  " trims to length 0
                        // and shows the add_wallet_amount toast, while " 10 " sends "10" as
                        // "total" together with type "2".
                        if (amount.getText().toString().trim().length() > 0)
                        {
                            Intent intent = new Intent(context, Payment.class);
                            intent.putExtra("total", amount.getText().toString().trim());
                            intent.putExtra("type", "2");
                            startActivity(intent);
                        }else
                            {
                                Toast.makeText(activity1, activity1.getResources().getString(R.string.add_wallet_amount), Toast.LENGTH_SHORT).show();
                            }
                    }
                });

                // Same check and extras as debit, but it opens Payment2 instead of Payment.
                credit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if (amount.getText().toString().trim().length() > 0)
                        {
                            Intent intent = new Intent(context, Payment2.class);
                            intent.putExtra("total", amount.getText().toString().trim());
                            intent.putExtra("type", "2");
                            startActivity(intent);
                        }else
                            {
                                Toast.makeText(activity1, activity1.getResources().getString(R.string.add_wallet_amount), Toast.LENGTH_SHORT).show();
                            }
                    }
                });


                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        custom_view.dismiss();
                    }
                });


                }
            });

        notify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Notifications fragment = new Notifications();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit();
            }
        });

        orders_rel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                My_Orders fragment = new My_Orders();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit();
            }
        });


        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;


                // The custom dialog theme is applied only on Lollipop and later; older versions
                // use the default builder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(activity1, R.style.MyAlertDialogLanguages);
                } else
                {
                    builder = new AlertDialog.Builder(activity1);
                }
                builder.setMessage(getResources().getString(R.string.logoutt))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the Yes button triggers the server logout. No just lets the
                                // dialog close.
                                logout();

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })

                        .show();
            }
        });

        support_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ClientSupport fragment = new ClientSupport();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit();
            }
        });

        settings_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SettingsFragment fragment = new SettingsFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit();
            }
        });

        work_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                WorkMandobk fragment = new WorkMandobk();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });


        complaint_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Complains fragment = new Complains();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });


        address_rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // My_address gets a null constructor argument; the "more" argument tells it that
                // it was opened from this menu.
                My_address fragment = new My_address(null);
                Bundle bundle = new Bundle();
                bundle.putString("more", "more");
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("xyz").commit();
            }
        });

        return view;
    }


    /**
     * Resolves the host activity, context and fragment manager, sets up the shared toolbar,
     * chooses the font for lang and starts the settings request. Callers need a fragment attached
     * to an AppCompatActivity whose layout has R.id.toolbar.
     */
    private void init()
    {
        activity1 = (AppCompatActivity) getActivity();
        context = getContext();
        connectionDetection = new ConnectionDetection(context);
        fragmentManager = activity1.getSupportFragmentManager();

        toolbar = getActivity().findViewById(R.id.toolbar);
        title = toolbar.findViewById(R.id.toolbar_title1);
        menu = toolbar.findViewById(R.id.menu);
        back = toolbar.findViewById(R.id.back);


        title.setText(context.getResources().getString(R.string.app_name));
        // Makes the toolbar's back control visible and installs the toolbar as the activity's
        // action bar.
        back.setVisibility(View.VISIBLE);
        activity1.setSupportActionBar(toolbar);


        lang = SharedPrefManager.getInstance(activity1).getLang();

        // Only "en" and "ar" choose a font. Any other code leaves typeface null, and
        // setTypeface(null) then keeps the default typeface.
        if (lang.equals("en"))
        {
            typeface = Typeface.createFromAsset(activity1.getAssets(),  "fonts/amaranth.regular.ttf");
        }


        if (lang.equals("ar"))
        {
            typeface = Typeface.createFromAsset(activity1.getAssets(),  "fonts/ArbFONTS-beIN Black.ttf");
        }




        // Started before the title font is applied; its response arrives later and updates only
        // order_no and amount.
        getSettings();

        title.setTypeface(typeface);
    }




    /**
     * Fetches the account summary for the stored user id and lang. On success == 1 it shows the
     * order count followed by the localized "order" word, and the balance followed by " BHD", e.g.
     * 3 orders and 12.5 become "3 <order>" and "12.5 BHD". A null body, another success value or a
     * network failure leaves both labels unchanged.
     */
    private void getSettings()
    {
        Api_Service service = Config.getClient().create(Api_Service.class);
        final Call<SettingsResponse> result = service.getSettings(SharedPrefManager.getInstance(activity1).getUser().getId(),lang);

        result.enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                final SettingsResponse response1 = response.body();
                if (response1!=null)
                {
                    if (response1.getSuccess()==1)
                    {
                        if (response1.getOrders_count()!=null)
                        {
                            order_no.setText(response1.getOrders_count()+" "+activity1.getResources().getString(R.string.order));
                        }

                        amount.setText(response1.getBalance()+" BHD");
                    }
                }
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {

            }
        });

    }




    /**
     * Asks the server to log out the stored user. The local session is cleared only when the reply
     * has success == 1; a null body, any other value or a failure leaves the user signed in with
     * no message.
     */
    void logout()
    {
        Api_Service service = Config.getClient().create(Api_Service.class);
        final Call<Check_Model> result = service.logout(SharedPrefManager.getInstance(activity1).getUser().getId(),lang);

        result.enqueue(new Callback<Check_Model>() {
            @Override
            public void onResponse(Call<Check_Model> call, Response<Check_Model> response) {
                final Check_Model response1 = response.body();
                if (response1!=null)
                {
                    if (response1.getSuccess()==1)
                    {

                        SharedPrefManager.getInstance(context).logout();

                        Intent intent = new Intent(activity1, Login_Activity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                        // Back cannot return to logged-in screens after Login_Activity starts.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<Check_Model> call, Throwable t) {

            }
        });

    }


    /**
     * Loads wallet payment methods (the third argument "2" matches the wallet type that the
     * payment intents send) and maps list index 0 to the debit row and index 1 to the credit row.
     * A row is shown with the item's name only when its display is "1", and is hidden otherwise.
     * For example, a one-item list with display "1" shows debit and hides credit. A null or empty
     * list leaves both rows as the layout defines them.
     */
    void getPaymentMethods()
    {
        Api_Service service = Config.getClient().create(Api_Service.class);
        final Call<PaymentMethodsResponse> result = service.getPaymentMethods(SharedPrefManager.getInstance(activity1).getUser().getId(),lang,"2");

        result.enqueue(new Callback<PaymentMethodsResponse>() {
            @Override
            public void onResponse(Call<PaymentMethodsResponse> call, Response<PaymentMethodsResponse> response) {
                final PaymentMethodsResponse response1 = response.body();
                if (response1!=null)
                {
                    if (response1.getSuccess()==1)
                    {
                        if (response1.getProduct()!=null && response1.getProduct().size()>0)
                        {


                            // The size check keeps get(1) from running on a one-item list.
                            if (response1.getProduct().size()>1 && response1.getProduct().get(1) != null
                                    && response1.getProduct().get(1).getDisplay().equals("1")) {
                                txt3.setText(response1.getProduct().get(1).getName());
                                credit.setVisibility(View.VISIBLE);
                            } else {
                                credit.setVisibility(View.GONE);
                            }


                            if (response1.getProduct().get(0)!=null && response1.getProduct().get(0).getDisplay().equals("1"))
                            {
                                txt2.setText(response1.getProduct().get(0).getName());
                                debit.setVisibility(View.VISIBLE);
                            }else
                                {
                                    debit.setVisibility(View.GONE);
                                }

                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentMethodsResponse> call, Throwable t) {
                // Only this request reports network failures, by showing the throwable's message
                // as a toast.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

}
