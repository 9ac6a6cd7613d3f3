/*
 * Binds a list of clients to rows showing name, distance, status, order and collected counts, and
 * address. A row tap opens NewOrdersActivity for that client, and the phone icon opens the dialer.
 * showDialog collects a reason and passes it to makeInRoute (status "2") or makeArrived (status
 * "3"). These post a form to the accept-client URL and show the server's message on the UI thread.
 * The context is cast to Activity throughout and to NewMainActivity in makeArrived, so the adapter
 * depends on being built with such a context.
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

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.R;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.NewOrdersActivity;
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

public class CollectedRecyclerViewAdapter extends RecyclerView.Adapter<CollectedRecyclerViewAdapter.ViewHolder> {

    private static String TAG = "ADAPTER";
    private Context context;
    /**
     * The list is held by reference. Positions captured by listeners index into it, so a change to
     * the list needs the matching RecyclerView notify call.
     */
    private ArrayList<Clients> clientsArrayList;

    public CollectedRecyclerViewAdapter(Context context, ArrayList<Clients> clientsArrayList) {
        this.context = context;
        this.clientsArrayList = clientsArrayList;
    }

    /**
     * Inflates with the parent for layout params but without attaching, since RecyclerView
     * attaches the row itself. On an exception, the message is logged and null is returned.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row;
        ViewHolder viewHolder = null;
        try {
            row = LayoutInflater.from(context).
                    inflate(R.layout.view_collected_item, parent, false);
            viewHolder = new ViewHolder(row);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder myViewHolder, final int i) {

        // Both branches set visibility because holders are recycled, and a hidden badge from an
        // earlier row must be reset.
        if (clientsArrayList.get(i).getTotalCollected() == 0) {
            myViewHolder.layoutCollected.setVisibility(View.GONE);
        } else {
            myViewHolder.layoutCollected.setVisibility(View.VISIBLE);
            // Appending "" turns the count into text, so setText does not treat a number as a
            // resource id.
            myViewHolder.txtCollectedOrders.setText(clientsArrayList.get(i).getTotalCollected() + "");
        }
        // An exception anywhere below is logged, and the remaining views of the row keep their old
        // values.
        try {
            myViewHolder.textName.setText(clientsArrayList.get(i).getClientName());
            myViewHolder.txtDistance.setText(clientsArrayList.get(i).getDistance());
            myViewHolder.textStatus.setText(clientsArrayList.get(i).getStatusName());
            myViewHolder.txtOrdersCount.setText(clientsArrayList.get(i).getTotalOrders() + "");
            myViewHolder.txtAddress.setText(clientsArrayList.get(i).getAddress());
            myViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the bind-time position i. The status string is parsed only on tap,
                    // so a non-numeric status throws at that moment, outside this try block.
                    context.startActivity(new Intent(context, NewOrdersActivity.class)
                            .putExtra("name", clientsArrayList.get(i).getClientName())
                            .putExtra("clientId", clientsArrayList.get(i).getClientId())
                            .putExtra("patientId", "0")
                            .putExtra("status", Integer.parseInt(clientsArrayList.get(i).getStatus())));
                }
            });
            myViewHolder.imgPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL with a tel: URI only fills in the dialer without placing a call.
                    // The catch covers devices with no app to handle it.
                    intent.setData(Uri.parse("tel:"+clientsArrayList.get(i).getClientPhone()));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Something is not Right", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Type 2 leads to makeInRoute and type 3 to makeArrived. Any other type makes Submit just
     * dismiss. The width is the screen width minus 80 px: on a 1080 px wide display the dialog is
     * 1000 px.
     */
    private void showDialog(final int type, String title, String desc, final int position) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        int width = p.x;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_reject);
        // The transparent window background lets the layout's own background shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starting from the current attributes means only width, height and gravity change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width - 80;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        ((TextView) dialog.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.txtDescription)).setText(desc);


        final EditText etReason = dialog.findViewById(R.id.etReason);


        View btnSubmit = dialog.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reason is read before dismissing and trimmed. It may be empty, and it is
                // sent as-is.
                String reason = etReason.getText().toString().trim();
                dialog.dismiss();
                if (type == 2)
                    makeInRoute(position, reason);
                else if (type == 3)
                    makeArrived(position, reason);
            }
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }


    private void makeInRoute(final int pos, String reason) {
        // Field names pair with values by index, so both arrays must keep the same order and
        // length.
        String name[] = {
                "tech_id",
                "statusnotes",
                "client_id",
                "status"
        };
        // The technician id falls back to "" when no user id is stored.
        String values[] = {
                SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""),
                reason,
                clientsArrayList.get(pos).getClientId(),
                "2"
        };
        FormBody.Builder requestBody = WebServiceHandler.Companion.createBuilder(name, values);

        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        // The listener is set before post so the response has somewhere to go.
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("InRoute", response);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only an exact "OK" counts as success. Any other status shows the
                            // server message as an error. A parse failure or missing key only
                            // prints a stack trace, with no alert.
                            if (jsonObject.getString("status").equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert((Activity) context,
                                        jsonObject.getString("message"),
                                        "Orders",
                                        "Ok",
                                        R.drawable.ic_circle_success,
                                        R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {

                                                String sAddr = clientsArrayList.get(pos).getAddress();
                                                // Addresses shorter than 5 characters are rejected.
                                                // Otherwise the address is passed as the navigation
                                                // query to the Google Maps package.
                                                if (!TextUtils.isEmpty(sAddr) && sAddr.length() >= 5) {

                                                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + sAddr);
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

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), requestBody, true);
    }


    /**
     * Same request as makeInRoute with status "3". On success it asks NewMainActivity to reload
     * its clients instead of starting navigation.
     */
    private void makeArrived(int pos, String reason) {
        String name[] = {
                "tech_id",
                "statusnotes",
                "client_id",
                "status"
        };
        // Same order as the name array above. Only the status value differs from makeInRoute.
        String values[] = {
                SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""),
                reason,
                clientsArrayList.get(pos).getClientId(),
                "3"
        };
        FormBody.Builder requestBody = WebServiceHandler.Companion.createBuilder(name, values);

        WebServiceHandler webServiceHandler = new WebServiceHandler(context);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Arrived", response);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The alert is shown only for an exact "OK". Dismissing it triggers
                            // the client reload.
                            if (jsonObject.getString("status").equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert((Activity) context,
                                        jsonObject.getString("message"),
                                        "Orders",
                                        "Ok",
                                        R.drawable.ic_circle_success,
                                        R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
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

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), requestBody, true);
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it always matches the current list size.
        return clientsArrayList.size();
    }


    /**
     * Looks up each row's views once at inflation, so binding avoids repeated findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        RelativeLayout layoutCollected;
        TextView textName;
        TextView txtDistance;
        TextView txtAddress;
        TextView textStatus;
        TextView txtOrdersCount;
        TextView txtCollectedOrders;
        ImageView imgPhone;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            layoutCollected = itemView.findViewById(R.id.layoutCollected);
            textName = itemView.findViewById(R.id.textName);
            txtDistance = itemView.findViewById(R.id.txtDistance);
            textStatus = itemView.findViewById(R.id.textStatus);
            txtOrdersCount = itemView.findViewById(R.id.txtOrdersCount);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtCollectedOrders = itemView.findViewById(R.id.txtCollectedOrders);
            imgPhone = itemView.findViewById(R.id.imgPhone);
        }
    }
}
