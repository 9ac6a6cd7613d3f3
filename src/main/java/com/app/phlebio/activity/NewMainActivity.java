/*
 * Home screen for the signed-in technician: it lists today's clients, lets each one be accepted or
 * rejected by swiping, lets the whole route be accepted or rejected, and starts or ends the shift.
 * Every server action posts a form through WebServiceHandler, parses the JSON reply on the UI
 * thread, and on status OK usually shows an alert whose Ok reloads the list through getClients.
 * onResume calls getClients; each load asks for location permission, and a grant starts
 * NewLocationService and a partial wake lock only while End Shift is visible. The service's first
 * fix comes back through onFirstLocationFound and is turned into an address by getAddress. The
 * client list, the static service intent, the wake lock and the last position are shared across
 * these paths.
 */
package com.app.phlebio.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.R;
import com.app.phlebio.adapter.SampleRecyclerViewAdapter;
import com.app.phlebio.application.AppConstants;
import com.app.phlebio.application.MyApplication;
import com.app.phlebio.customviews.FancyAlertDialog;
import com.app.phlebio.helper.PermissionHelper;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.model.Clients;
import com.app.phlebio.service.NewLocationService;
import com.app.phlebio.service.OnFirstLocationFoundListener;
import com.app.phlebio.service.WebServiceHandler;
import com.app.phlebio.service.WebServiceListener;
import com.squareup.picasso.Picasso;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFirstLocationFoundListener so the location service can report its first fix back
 * here. Implements PermissionHelper.PermissionCallback so permission results reach
 * onPermissionGranted and the denial handlers.
 */
public class NewMainActivity extends DrawerBaseActivity implements OnFirstLocationFoundListener, PermissionHelper.PermissionCallback {

    private MenuItem actionToggleLayout;
    private RecyclerView recyclerView;
    private SampleRecyclerViewAdapter mAdapter;
    /**
     * Replaced with a new helper on every request, so onRequestPermissionsResult always forwards
     * to the helper of the latest request.
     */
    PermissionHelper permissionHelper;
    /**
     * Request code passed to every location permission request; onPermissionGranted acts only when
     * the granted code matches it.
     */
    int REQUEST_ACCESS_LOCATION = 1002;
    /**
     * Static so that logout and endShift can stop the service that onPermissionGranted started,
     * even from a later instance of this activity.
     */
    public static Intent serviceIntent;
    /**
     * Taken with the location service; released where the service is stopped (end shift, logout).
     */
    static PowerManager.WakeLock wakeLock;
    private boolean isLinear = true;
    /**
     * The same list object is handed to each new SampleRecyclerViewAdapter and is also indexed by
     * the swipe callback. Adapter positions and list indexes therefore refer to the same rows.
     */
    private ArrayList<Clients> clientsArrayList = new ArrayList<>();
    /**
     * Kept so showStartDialog can tell whether its dialog is already on screen and avoid stacking
     * a second one on each reload.
     */
    private Dialog startDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call. The header name joins first and
        // last name with one space, so with both preferences empty it shows a single space.
        setContentView(R.layout.activity_new_main);

        ((TextView) findViewById(R.id.txtName)).setText(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_FIRST_NAME(), "") + " " + SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_LAST_NAME(), ""));

        ((TextView) findViewById(R.id.txtPhone)).setText(SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_PHONE(), ""));

        ImageView imageView = findViewById(R.id.imgLeft);

        // An empty path is passed as null, which Picasso answers with the placeholder.
        String image = SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_IMAGE(), "");
        Picasso.with(NewMainActivity.this)
                .load(TextUtils.isEmpty(image) ? null : image)
                .placeholder(R.drawable.avtar)
                .error(R.drawable.avtar)
                .into(imageView);

        recyclerView = findViewById(R.id.rvSubjects);

        // Only swipes are handled. getMovementFlags below overrides the flags, so the LEFT and
        // RIGHT passed to this constructor are not what decides the allowed directions.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // The drag flags are 0, so a move is never started and this returning false has no
            // effect on the list.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                Log.e("KTOK", "kota");
                return false;
            }

            // A left swipe opens the reject dialog (type 3) and any other direction opens the
            // accept dialog (type 4), both keyed by the client id at the swiped position. The row
            // stays swiped off until notifyDataSetChanged redraws it, either on Cancel or after
            // the server replies.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                Log.e("Pos", position + "");
                if (direction == ItemTouchHelper.LEFT) {
                    showDialog(3, "Reject Client", "You are selecting to REJECT this client. Please enter your explanation below and tap submit.", clientsArrayList.get(position).getClientId());
                } else {

                    showDialog(4, "Accept Client", "You are selecting to ACCEPT this client. Please enter your explanation below and tap submit.", clientsArrayList.get(position).getClientId());
                }

            }

            // The decorator paints the colored background, icon and label on the canvas first.
            // super then moves the row, so the decoration shows in the gap the row leaves: accent
            // color and "Reject" on a left swipe, primary color and "Accept" on a right swipe.
            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {

                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder,
                        dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(NewMainActivity.this, R.color.colorAccent))
                        .addSwipeRightActionIcon(R.drawable.ic_right)
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(NewMainActivity.this,R.color.colorPrimary))
                        .addSwipeLeftActionIcon(R.drawable.ic_quit)
                        .addSwipeRightLabel("Accept")
                        .setSwipeRightLabelColor(Color.WHITE)
                        .addSwipeLeftLabel("Reject")
                        .setSwipeLeftLabelColor(Color.WHITE)
                        .create()
                        .decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                int position = viewHolder.getAdapterPosition();

                // The status string is parsed as an int for each row shown. A non-numeric status
                // makes parseInt throw NumberFormatException.
                int value = Integer.parseInt(clientsArrayList.get(position).getStatus());

                int swipeFlags = 0;

                // Status 0 allows both directions, status 4 none, anything else only reject
                if (value == 0) {
                    swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                } else if (Integer.parseInt(clientsArrayList.get(position).getStatus()) == 4) {
                    swipeFlags = 0;
                } else {
                    swipeFlags = ItemTouchHelper.LEFT;
                }

                return makeMovementFlags(0, swipeFlags);

            }
        };

        // Attaching the helper lets it read getMovementFlags per row and deliver swipes to
        // onSwiped.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        setListeners();

    }

    /**
     * Non-cancelable dialog shown while the shift hasn't started. It closes only when startShift
     * gets status OK, so an error leaves it open for another try. A reload while it shows keeps
     * that one.
     */
    private void showStartDialog() {

        // getClients runs on every resume, so without this early return a second start dialog
        // would open over the first while the shift is still unstarted.
        if (startDialog != null && startDialog.isShowing()) {
            return;
        }

        // The dialog is sized from the display in pixels and made 80 px smaller in each dimension.
        // For example, a 1080 by 1920 display gives a 1000 by 1840 dialog.
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        final Dialog dialog = new Dialog(NewMainActivity.this);
        // Stored before show so the isShowing check above sees this dialog on the next reload.
        startDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_start_shift);

        dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = width - 80;
        layoutParams.height = height - 80;

        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        // Not cancelable, so back and outside taps cannot close it; only startShift dismisses it,
        // after a reply with status OK.
        dialog.setCancelable(false);

        Button btnStartShift = dialog.findViewById(R.id.btnStartShift);


        // The dialog is handed to startShift so that method can dismiss it once the server
        // confirms.
        btnStartShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startShift(dialog);

            }
        });

        dialog.show();
    }

    /**
     * Formats today's date as weekday, a hyphen, then month, day and year, and splits on the
     * hyphen. The weekday and the rest end up on two lines of txtDate.
     */
    private void setLocalDate() {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE-MMMM dd, yyyy");
        String date = sdf.format(cal.getTime());
        Log.e("KOLAVA", date);

        String split[] = date.split("-");

        String text = split[0];

        String text2 = split[1];

        ((TextView) findViewById(R.id.txtDate)).setText(text + "\n" + text2);

    }

    /**
     * Wires the header and bottom buttons. Route-level dialogs pass "0" as the client id because
     * only the per-client actions read it.
     */
    private void setListeners() {

        findViewById(R.id.imgMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(NewMainActivity.this, AdminSubjectsActivity.class));

            }
        });

        findViewById(R.id.btnRejectFullRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialog(1, "Reject Full Route", "You are selecting to REJECT your entrie route and all orders for today. Please enter your explanation below and tap submit.", "0");

            }
        });

        findViewById(R.id.btnAcceptFullRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialog(2, "Accept Full Route", "You are selecting to Accepting your entrie route and all orders for today. Please enter your explanation below and tap submit.", "0");

            }
        });

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only the "Yes" listener acts; the "No" listener does nothing here.
                MyApplication.Companion.doubleActionWarningAlert(NewMainActivity.this, "Are you sure to log out?", "Logout", "Yes", "No",
                        new FancyAlertDialog.FancyAlertDialogListener() {
                            @Override
                            public void OnClick() {
                                // Clearing preferences removes the stored user id that every
                                // request sends, so it happens before returning to SplashActivity.
                                // The service and wake lock are stopped here too, since logout
                                // also ends tracking.
                                SharedPreferenceUtility.Companion.getInstance().clearSharedPreferences();
                                if (serviceIntent != null) {
                                    stopService(serviceIntent);
                                }
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                // finish removes this screen so back from SplashActivity does not
                                // return to the signed-out home.
                                Intent gotoMain = new Intent(NewMainActivity.this, SplashActivity.class);
                                startActivity(gotoMain);
                                finish();
                            }
                        }, new FancyAlertDialog.FancyAlertDialogListener() {
                            @Override
                            public void OnClick() {

                            }
                        });

            }
        });


        findViewById(R.id.imgLocations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The service's current fix is kept and looked up; without one, the kept position.
                // A latitude of exactly 0 counts as no position.
                if (NewLocationService.Companion.getMCurrentLocation() != null &&
                        NewLocationService.Companion.getMCurrentLocation().getLatitude() != 0) {

                    lastLat = NewLocationService.Companion.getMCurrentLocation().getLatitude();
                    lastLong = NewLocationService.Companion.getMCurrentLocation().getLongitude();
                }
                // Zero means no position has been kept yet, since lastLat starts at 0 and is only
                // set above from a fix with a nonzero latitude.
                if (lastLat != 0) {
                    getAddress(lastLat, lastLong);
                } else {
                    MyApplication.Companion.errorAlert(NewMainActivity.this, "Location is not updating, please determine GPS is on and restart app", "Location Issue");
                }
            }
        });

        // The end shift dialog does not require notes; its type 5 is not among the types that
        // demand an explanation.
        findViewById(R.id.btnEndShift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialog(5, "End Shift", "PHLEBIO will mark all uncollected orders on your route for today as Rejected.  Please add your notes and confirm", "0");

            }
        });

    }

    /**
     * Sends the technician id and the optional notes to the accept-route endpoint. On OK the
     * success alert's Ok reloads the list, so new statuses appear; on any other status the server
     * message is shown. A reply that is not valid JSON is only printed to the log.
     */
    private void acceptFullRoute(String notes) {

        // The notes typed in the accept-route dialog are sent; they are optional for accepting.
        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), notes});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("AcceptFullRoute", response);

                // The listener is invoked off the UI thread by the handler, so view work is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {

                                                getClients();

                                            }
                                        });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_FULL_ROUTE(), params, true);


    }

    /**
     * Loads today's clients and totals for the technician and rebuilds the list. It also decides
     * the shift state from tech_background_location_status and stores it in AppConstants. It is
     * called from onResume and from the Ok of every action's success alert, so each completed
     * action ends in a fresh list.
     */
    public void getClients() {

        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), "")});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Clients", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Cleared here, with the parse, so that the reload replaces the rows
                        // instead of appending to them, and the rows shown until the reply match
                        // the list that touches and swipes read.
                        clientsArrayList.clear();
                        JSONObject jsonObject = null;
                        try {

                            // The location permission is requested on every response, before the
                            // status is checked, so even a failed or unparsable reply asks for it.
                            // A grant leads to onPermissionGranted, which starts the service only
                            // during the shift and if it isn't already running.
                            permissionHelper = new PermissionHelper(NewMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                            permissionHelper.request(NewMainActivity.this);

                            // The permission request above runs even if this parse throws, because
                            // it comes first inside the try.
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {

                                // The value is read and discarded. getInt still throws if the key
                                // is missing or not a number, which sends the whole reply to the
                                // catch below.
                                jsonObject.getInt("total_clients");
                                int totalStops = jsonObject.getInt("total_stops");
                                int totalPatients = jsonObject.getInt("total_patients");
                                int totalOrders = jsonObject.getInt("total_orders");
                                AppConstants.INSTANCE.setBACKGROUND_STATUS(jsonObject.getInt("tech_background_location_status"));

                                ((TextView) findViewById(R.id.txtDate)).setText(jsonObject.getString("todaydate"));

                                ((TextView) findViewById(R.id.txtStops)).setText(totalStops + " Stops\n" + totalPatients + " Patients\n" + totalOrders + " Orders");

                                // Each row needs every listed key. The first missing or mistyped
                                // one throws and stops the loop, and the catch only logs it, so
                                // the adapter is not rebuilt for that reply.
                                JSONArray jsonArray = jsonObject.getJSONArray("Client_Details");
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                    Clients clients = new Clients();
                                    clients.setClientId(jsonObject1.getString("client_id"));
                                    clients.setClientName(jsonObject1.getString("client_name"));
                                    clients.setClientPhone(jsonObject1.getString("client_phone"));
                                    clients.setAddress(jsonObject1.getString("address"));
                                    clients.setDistance(jsonObject1.getString("distance"));
                                    clients.setStatusName(jsonObject1.getString("statusname"));
                                    clients.setStatus(jsonObject1.getString("status"));
                                    clients.setTotalOrders(jsonObject1.getInt("Total_Orders"));
                                    clients.setTotalCollected(jsonObject1.getInt("Total_collected"));
                                    clients.setDrawtimepicture(jsonObject1.getInt("drawtimepicture"));
                                    clients.setWarningstatus(jsonObject1.getInt("warningstatus"));
                                    clients.setClientTypeStatus(jsonObject1.getInt("client_type_status"));

                                    clientsArrayList.add(clients);

                                }

                                recyclerView.setVisibility(View.VISIBLE);
                                findViewById(R.id.rlNoData).setVisibility(View.GONE);
                                // A fresh layout manager and adapter are set on every successful
                                // load, both built on the same clientsArrayList.
                                recyclerView.setLayoutManager(new LinearLayoutManager(NewMainActivity.this));
                                mAdapter = new SampleRecyclerViewAdapter(NewMainActivity.this, clientsArrayList);
                                recyclerView.setAdapter(mAdapter);

                                if (AppConstants.INSTANCE.getBACKGROUND_STATUS() == 0) {  //tech_background_location_status 0 for start new shift
                                    showStartDialog();
                                } else if (AppConstants.INSTANCE.getBACKGROUND_STATUS() == 1) { //tech_background_location_status 1  for  mark shift as complete.
                                    findViewById(R.id.btnEndShift).setVisibility(View.VISIBLE);

                                    permissionHelper = new PermissionHelper(NewMainActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                                    permissionHelper.request(NewMainActivity.this);

                                } else {
                                    ((TextView) findViewById(R.id.txtAddress)).setText("PRIVATE");
                                }

                            } else {
                                // The list was already cleared above, so notifying the old adapter
                                // empties the rows it showed before the no-data view replaces
                                // them.
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }

                                recyclerView.setVisibility(View.GONE);
                                findViewById(R.id.rlNoData).setVisibility(View.VISIBLE);
                                MyApplication.Companion.errorAlert(NewMainActivity.this, "Couldn't get clients", "Dashboard");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_GET_CLIENTS(), params, true);


    }


    /**
     * Shared dialog for all five actions: 1 reject route, 2 accept route, 3 reject client, 4
     * accept client, 5 end shift. client_id is read only for types 3 and 4. The dialog is 80 px
     * narrower than the display and as tall as its content. For example, 1080 px wide gives 1000
     * px.
     */
    private void showDialog(int from, String heading, String description, String client_id) {

        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        Dialog dialog = new Dialog(NewMainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_reject);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = width - 80;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        TextView txtHeading = dialog.findViewById(R.id.txtHeading);
        txtHeading.setText(heading);

        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        txtDescription.setText(description);

        EditText etReason = dialog.findViewById(R.id.etReason);

        dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The explanation is trimmed, so input made only of spaces counts as empty.
                String reason = etReason.getText().toString().trim();
                // An explanation is required only when rejecting
                if (TextUtils.isEmpty(reason) && (from == 1 || from == 3)) {
                    Toast.makeText(NewMainActivity.this, "Please write your explanation", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed before the request starts. A request that later
                    // fails shows its error alert without reopening the form.
                    dialog.dismiss();
                    if (from == 1) {
                        rejectFullRoute(reason);
                    } else if (from == 2) {
                        acceptFullRoute(reason);
                    } else if (from == 3) {
                        rejectClient(client_id, reason);
                    } else if (from == 4) {
                        acceptClient(client_id, reason);
                    } else if (from == 5) {
                        endShift(reason);
                    }


                }

            }
        });
        // Cancel sends nothing to the server for any type.
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Restore the swiped row
                if (from == 3 || from == 4) {
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

        dialog.show();
    }

    /**
     * Sends the technician id, the explanation, the client id and status "1" to the reject-client
     * endpoint. notifyDataSetChanged is called on both OK and error so the swiped row is redrawn
     * in place before the alert appears. OK also reloads the list once the alert's Ok is tapped.
     */
    private void rejectClient(String client_id, String reason) {

        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes", "client_id", "status"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason, client_id, "1"});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Reject Client", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {
                                // mAdapter is non-null here because a swipe, the only way to reach
                                // this method, needs rows from an adapter set by getClients.
                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {

                                                getClients();

                                            }
                                        });
                            } else {
                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_REJECT_CLIENT(), params, true);


    }

    /**
     * Posts the same four fields as rejectClient, with status "1", to the accept-client endpoint.
     * The reply is handled the same way: the row is redrawn on both outcomes, and OK reloads after
     * the alert.
     */
    private void acceptClient(String client_id, String reason) {

        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes", "client_id", "status"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason, client_id, "1"});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("Accept Client", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {

                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {

                                                getClients();

                                            }
                                        });
                            } else {
                                mAdapter.notifyDataSetChanged();
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_ACCEPT_CLIENT(), params, true);


    }

    /**
     * Posts the technician id and the required explanation to the reject-route endpoint. On OK the
     * alert's Ok reloads the list; otherwise the server message is shown.
     */
    private void rejectFullRoute(String reason) {

        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("RejectFullRoute", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {
                                MyApplication.Companion.singleActionWarningAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess,
                                        new FancyAlertDialog.FancyAlertDialogListener() {
                                            @Override
                                            public void OnClick() {

                                                getClients();

                                            }
                                        });
                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Orders");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_REJECT_FULL_ROUTE(), params, true);


    }

    /**
     * Posts the technician id and optional notes to the end-shift endpoint. On OK it stops
     * location tracking and returns the screen to its off-shift look. On an error status nothing
     * is stopped, and the End Shift button stays so the user can try again.
     */
    private void endShift(String reason) {

        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id", "statusnotes"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), ""), reason});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("EndShift", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {

                                // Stopping the service and releasing the lock mirror what
                                // onPermissionGranted set up. The isHeld check keeps release from
                                // running on a lock that is not held.
                                if (serviceIntent != null) {
                                    stopService(serviceIntent);
                                }
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }

                                // Hiding End Shift also blocks onPermissionGranted from starting
                                // the service again on later reloads, because it starts the
                                // service only while this button is visible.
                                findViewById(R.id.btnEndShift).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.txtAddress)).setText("PRIVATE");

                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "End Shift");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_END_SHIFT(), params, true);


    }

    /**
     * Asks the server to start the shift and, on OK, closes the start dialog. A JSON error leaves
     * the dialog open and only logs.
     */
    private void startShift(Dialog dialog) {
        FormBody.Builder params = WebServiceHandler.Companion.createBuilder(new String[]{"tech_id"},
                new String[]{SharedPreferenceUtility.Companion.getInstance().get(AppConstants.INSTANCE.getPREF_USER_ID(), "")});

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(final String response) {
                Log.e("startShift", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");

                            if (status.equals("OK")) {
                                dialog.dismiss();
                                // The button is made visible before the permission request.
                                // onPermissionGranted checks this visibility, so reversing the
                                // order would leave the service unstarted on a grant.
                                findViewById(R.id.btnEndShift).setVisibility(View.VISIBLE);

                                permissionHelper = new PermissionHelper(NewMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_LOCATION);
                                permissionHelper.request(NewMainActivity.this);

                            } else {
                                MyApplication.Companion.errorAlert(NewMainActivity.this, jsonObject.getString("message"), "Start Shift");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
        };
        webServiceHandler.post(AppConstants.INSTANCE.getURL_START_SHIFT(), params, true);


    }

    /**
     * Results go through the activity's super first and are then forwarded to the helper, which
     * calls back into onPermissionGranted or the denial handlers. permissionHelper is null until
     * getClients or startShift has made a request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the all-granted callback is used, since a single permission is requested.
     */
    @Override
    public void onIndividualPermissionGranted(String[] grantedPermissions, int requestCode) {

    }

    /**
     * The wake lock and the service intent are stored in static fields so that endShift and logout
     * can undo them later.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == REQUEST_ACCESS_LOCATION) {

            // Starts the service only during the shift, which End Shift showing marks, and guards
            // against starting a second service and taking a second wake lock when permission is
            // granted again. getClients requests the permission on every load.
            if (!NewLocationService.Companion.isRunning() && findViewById(R.id.btnEndShift).getVisibility() == View.VISIBLE) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, so location
                // work can continue. acquire() without a timeout holds the lock until end shift
                // or logout releases it.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelock");
                wakeLock.acquire();

                // The intent is built from this activity and NewLocationService, so it is never
                // null at the check that follows.
                serviceIntent = new Intent(NewMainActivity.this, NewLocationService.class);

                if (serviceIntent != null) {

                    // From Android O on, a service started while the app may be in the background
                    // must go through startForegroundService. That service then has to call
                    // startForeground soon after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                }

                // Registers this activity so the service's first fix arrives in
                // onFirstLocationFound and fills the address line.
                NewLocationService.Companion.setLocationFound(this);

            }
        }
    }

    /**
     * A plain denial does nothing here. The next getClients, run on every resume, asks again.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * Called when the system will not show the prompt, so the user is pointed to Settings instead.
     */
    @Override
    public void onPermissionDeniedBySystem(int requestCode) {
        MyApplication.Companion.errorAlert(NewMainActivity.this, "Please allow Location Permission from Settings", "Location Pe");
    }

    /**
     * Static and 0 until the imgLocations click copies a nonzero fix from the service.
     * onFirstLocationFound does not update them.
     */
    public static double lastLat, lastLong;

    /**
     * Uses the first fix directly for the address, without storing it in lastLat or lastLong.
     */
    @Override
    public void onFirstLocationFound(@NotNull Location location) {
        getAddress(location.getLatitude(), location.getLongitude());

    }

    /**
     * Requests a reverse-geocoding lookup for the coordinates. When present, the first entry of
     * results and its formatted_address is shown in txtAddress. An empty results array or a
     * missing key leaves the address line unchanged, and invalid JSON is only logged.
     */
    private void getAddress(double latitude, double longitude) {

        WebServiceHandler webServiceHandler = new WebServiceHandler(NewMainActivity.this);
        webServiceHandler.serviceListener = new WebServiceListener() {
            @Override
            public void onResponse(String response) {
                Log.e("Address", response);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            // Each key is checked before it is read, so a reply with no matches is
                            // skipped without throwing.
                            if (object.has("results")) {
                                JSONArray jsonArray = object.getJSONArray("results");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    JSONObject firstResult = jsonArray.getJSONObject(0);
                                    if (firstResult.has("formatted_address")) {
                                        String address = firstResult.getString("formatted_address");
                                        ((TextView) findViewById(R.id.txtAddress)).setText(address);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        // No request is sent once the activity is finishing, so no reply arrives to update a
        // closing screen.
        if (!isFinishing()) {
            // The coordinates are appended with Java's default double formatting, joined by a
            // comma. For example, 12.5 and 77.25 become "12.5,77.25", followed by the key and
            // sensor parameters.
            String stringUrl = AppConstants.INSTANCE.getURL_REVERSE_GEO_ADDRESS() + latitude + "," + longitude + "&key=YOUR_GOOGLE_MAPS_API_KEY&sensor=true";
            webServiceHandler.get(stringUrl);
        }
    }

    @Override
    protected void onResume() {
        // The drawer's Home item is re-checked and the title reset on each resume, since other
        // screens reached from the drawer can change them.
        super.onResume();

        // onResume runs after onCreate and after returning from any other screen. Each time, the
        // client list reload and the permission request repeat, and while status is 0 the start
        // dialog shows, once.
        navigationView.getMenu().findItem(R.id.action_home).setChecked(true);
        txtTitle.setText("Home");
        getClients();

    }
}
