/*
 * Shows a list of Clients as RecyclerView rows and lets the user act on each row: tapping the row
 * opens PatientsActivity, tapping the phone icon opens the dialer, and tapping the status icon
 * opens a note dialog. Submitting the dialog calls makeInRoute or makeArrived. Each posts the tech
 * id, the note, the client id and a new status code to the accept-client URL through
 * WebServiceHandler, then reads the JSON reply on the UI thread. On success, the en-route path
 * offers Google Maps navigation and the arrived path reloads clients in NewMainActivity. The
 * context is cast to Activity throughout, and to NewMainActivity on the arrived path, so the
 * adapter must be hosted by such an activity.
 */
package com.app.phlebio.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.R;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.PatientsActivity;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.application.MyApplication;
import com.app.phlebio.customviews.FancyAlertDialog;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.model.Clients;
import com.app.phlebio.service.WebServiceHandler;
import com.app.phlebio.service.WebServiceListener;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row reads its Clients entry by adapter position at bind time, and every click listener
 * reads the list again by that captured position.
 */
public class SampleRecyclerViewAdapter extends RecyclerView.Adapter<SampleRecyclerViewAdapter.ViewHolder> {

    /**
     * Log tag used for the exceptions caught while creating and binding rows.
     */
    private static String TAG = "ADAPTER";
    /**
     * Used as a plain Context for inflating and starting activities, and cast to Activity for
     * dialogs, UI-thread posting and alerts.
     */
    private Context context;
    /**
     * Stores the caller's list reference as given, so getItemCount and every position lookup
     * reflect whatever that list holds when they run.
     */
    private ArrayList<Clients> clientsArrayList;

    public SampleRecyclerViewAdapter(Context context, ArrayList<Clients> clientsArrayList) {
        this.context = context;
        this.clientsArrayList = clientsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null if inflating the row throws; the exception message is logged under TAG before
        // this value is returned.
        ViewHolder viewHolder = null;
        try {
            // create a new view
            View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.view_list_item, parent, false);

            // create ViewHolder
            viewHolder = new ViewHolder(itemLayoutView);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // A zero collected count hides the whole collected block. Any other value shows it, for
        // example 3 is displayed as "3". Appending "" makes setText take a String rather than the
        // int overload, which would treat the number as a resource id.
        if (clientsArrayList.get(position).getTotalCollected() == 0) {
            holder.layoutCollected.setVisibility(View.GONE);
        } else {
            holder.layoutCollected.setVisibility(View.VISIBLE);
            holder.txtCollectedOrders.setText(clientsArrayList.get(position).getTotalCollected() + "");
        }


        // Status "4" hides the action icon, so no tap on it is possible for that row.
        if (clientsArrayList.get(position).getStatus().equals("4")) {
            holder.imgSwipeAccept.setVisibility(View.GONE);
        } else {
            holder.imgSwipeAccept.setVisibility(View.VISIBLE);
        }

        // Picks the action icon by status code. Any code other than "0", "1" or "2", including
        // "3", falls through to ic_arrived.
        if (clientsArrayList.get(position).getStatus().equals("0")) {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        } else if (clientsArrayList.get(position).getStatus().equals("1")) {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_location_on_black_24dp);
        } else if (clientsArrayList.get(position).getStatus().equals("2")) {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_home_blue);
        } else {
            holder.imgSwipeAccept.setImageResource(R.drawable.ic_arrived);
        }

        // This flag and the next two are shown only when their value is exactly 1; any other value
        // hides the view, so a recycled row never keeps a stale icon.
        if (clientsArrayList.get(position).getDrawtimepicture() == 1) {
            holder.imgTimeDraw.setVisibility(View.VISIBLE);
        } else {
            holder.imgTimeDraw.setVisibility(View.GONE);
        }

        if (clientsArrayList.get(position).getWarningstatus() == 1) {
            holder.imgWarning.setVisibility(View.VISIBLE);
        } else {
            holder.imgWarning.setVisibility(View.GONE);
        }

        if (clientsArrayList.get(position).getClientTypeStatus() == 1) {
            holder.txtPriority.setVisibility(View.VISIBLE);
        } else {
            holder.txtPriority.setVisibility(View.GONE);
        }

        // Status codes "0" to "4" each map to a badge background. For any other code, no
        // background is set and the badge keeps whatever the recycled view had before.
        String status = clientsArrayList.get(position).getStatus();
        if (status.equals("0")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_assigned);
        } else if (status.equals("1")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_accepted);
        } else if (status.equals("2")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_enroute);
        } else if (status.equals("3")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_arrived);
        } else if (status.equals("4")) {
            holder.textStatus.setBackgroundResource(R.drawable.shape_less_round_color_collected);
        }
        // Any exception from here on is logged under TAG, and the binding and listener setup after
        // the failing call are skipped.
        try {
            holder.textName.setText(clientsArrayList.get(position).getClientName());
            holder.txtDistance.setText(clientsArrayList.get(position).getDistance());
            holder.textStatus.setText(clientsArrayList.get(position).getStatusName());
            // The same "" concatenation as for the collected count, so the order total is shown as
            // text and not looked up as a resource.
            holder.txtOrdersCount.setText(clientsArrayList.get(position).getTotalOrders() + "");
            holder.txtAddress.setText(clientsArrayList.get(position).getAddress());

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the client id under the "clientID" extra for PatientsActivity to
                    // read.
                    context.startActivity(new Intent(context, PatientsActivity.class)
                            .putExtra("clientID", clientsArrayList.get(position).getClientId()));
                }
            });

            holder.imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call. The catch covers devices with no app that handles tel: URIs.
                    Intent intentPhone = new Intent(Intent.ACTION_DIAL);
                    intentPhone.setData(Uri.parse("tel:" + clientsArrayList.get(position).getClientPhone()));
                    try {
                        context.startActivity(intentPhone);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "Something is not Right",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.imgSwipeAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only statuses "1" and "2" open a dialog, and the type passed equals the
                    // status code that will be posted, so "1" leads to "2" and "2" leads to "3".
                    // Other statuses do nothing on tap.
                    if (clientsArrayList.size() > 0) {
                        if (clientsArrayList.get(position).getStatus().equals("1")) {
                            showDialog(2, "En Route", "You are selecting to change status to En Route for this client. Please enter your explanation below and tap submit.", position);
                        } else if (clientsArrayList.get(position).getStatus().equals("2")) {
                            showDialog(3, "Arrived", "You are selecting to change status to Arrived for this client. Please enter your explanation below and tap submit.", position);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Builds a title-less dialog from layout_reject, sized to the screen width minus 80 pixels,
     * for example 1080 gives a width of 1000. Submit routes by type: 2 calls makeInRoute, 3 calls
     * makeArrived, and any other value only dismisses.
     */
    private void showDialog(final int type, String title, String description, final int position) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_reject);
        // Replaces the default window background with a transparent one, so only the inflated
        // layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only width, height and gravity
        // change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width - 80;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dialog.getWindow().setAttributes(lp);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        txtDescription.setText(description);
        final EditText etReason = dialog.findViewById(R.id.etReason);
        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is trimmed and sent as is; an empty note is not blocked here.
                String reason = etReason.getText().toString().trim();
                // The dialog closes before the request is made, so a second tap cannot submit
                // twice from the same dialog.
                dialog.dismiss();
                if (type == 2) {
                    makeInRoute(position, reason);
                } else if (type == 3) {
                    makeArrived(position, reason);
                }
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends status "2" for the client at position. The key and value arrays are paired by index,
     * so their order must match. The tech id is read from shared preferences and is an empty
     * string when no user id is stored.
     */
    private void makeInRoute(int position, String reason) {
        String clientId = clientsArrayList.get(position).getClientId();

        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{
                        "tech_id",
                        "statusnotes",
                        "client_id",
                        "status"},
                new String[]{
                        SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""),
                        reason,
                        clientId,
                        "2"
                });

        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        // The listener receives the raw response string. Work moves to the UI thread because it
        // shows alerts and starts activities.
        webServiceHandler.serviceListener = response -> {
            Log.e("InRoute", response);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply whose "status" is "OK" shows a success alert with the server's
                        // "message", and any other status shows an error alert with that message.
                        // A reply that isn't valid JSON, or lacks either key, throws
                        // JSONException, which is only printed, so no alert appears.
                        if (jsonObject.getString("status").equals("OK")) {
                            MyApplication.Companion.singleActionWarningAlert((Activity) context, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                @Override
                                public void OnClick() {
                                    // Dismissing the success alert starts turn-by-turn navigation
                                    // to the client's address only when it has at least 5
                                    // characters. For example, "12 A" (4 characters) shows a toast
                                    // instead. The address is URI-encoded and the intent is pinned
                                    // to the Google Maps package.
                                    String address = clientsArrayList.get(position).getAddress();
                                    if (!TextUtils.isEmpty(address) && address.length() >= 5) {
                                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address));
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        context.startActivity(mapIntent);
                                    } else {
                                        Toast.makeText(context, "Could not get destination location", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            MyApplication.Companion.errorAlert((Activity) context, jsonObject.getString("message"), "Orders");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        };
        // Both status changes post to the same accept-client URL; only the "status" form value
        // tells them apart.
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), builder, true);
    }

    /**
     * Builds the same four-field form as makeInRoute, with status "3", and differs only in what
     * happens after a successful reply.
     */
    private void makeArrived(int position, String reason) {
        String clientId = clientsArrayList.get(position).getClientId();

        FormBody.Builder builder = WebServiceHandler.Companion.createBuilder(new String[]{
                        "tech_id",
                        "statusnotes",
                        "client_id",
                        "status"},
                new String[]{
                        SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""),
                        reason,
                        clientId,
                        "3"
                });

        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        webServiceHandler.serviceListener = response -> {
            Log.e("Arrived", response);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("OK")) {
                            // Dismissing the success alert casts the context to NewMainActivity
                            // and calls getClients, so this path needs that activity as host to
                            // reload the list.
                            MyApplication.Companion.singleActionWarningAlert((Activity) context, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, new FancyAlertDialog.FancyAlertDialogListener() {
                                @Override
                                public void OnClick() {
                                    ((NewMainActivity) context).getClients();
                                }
                            });
                        } else {
                            MyApplication.Companion.errorAlert((Activity) context, jsonObject.getString("message"), "Orders");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        };
        // Same endpoint and flags as the en-route request, with the status value "3" carried in
        // the form.
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), builder, true);
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list at call time, so the caller must notify the adapter
        // after changing that list.
        return clientsArrayList.size();
    }

    /**
     * Looks up every row view once, when the row is inflated, so binding only sets values and
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        RelativeLayout layoutCollected;
        TextView textName, txtDistance, textStatus, txtOrdersCount, txtAddress, txtCollectedOrders;
        ImageView imgPhone, imgSwipeAccept, imgWarning, imgTimeDraw;
        TextView txtPriority;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            layout = itemLayoutView.findViewById(R.id.layout);
            layoutCollected = itemLayoutView.findViewById(R.id.layoutCollected);
            textName = itemLayoutView.findViewById(R.id.textName);
            txtDistance = itemLayoutView.findViewById(R.id.txtDistance);
            textStatus = itemLayoutView.findViewById(R.id.textStatus);
            txtOrdersCount = itemLayoutView.findViewById(R.id.txtOrdersCount);
            txtAddress = itemLayoutView.findViewById(R.id.txtAddress);
            txtCollectedOrders = itemLayoutView.findViewById(R.id.txtCollectedOrders);
            imgPhone = itemLayoutView.findViewById(R.id.imgPhone);
            imgSwipeAccept = itemLayoutView.findViewById(R.id.imgSwipeAccept);
            imgWarning = itemLayoutView.findViewById(R.id.imgWarning);
            imgTimeDraw = itemLayoutView.findViewById(R.id.imgTimeDraw);
            txtPriority = itemLayoutView.findViewById(R.id.txtPriority);
        }
    }
}
