/*
 * Cash-payment tab that lets the user pick a delivery address and confirm the order. When the view
 * is created it reads the saved addresses from preferences and keeps only those whose status is
 * "ok", in any letter case, for the spinner; it also reads the order total for the label. Pressing
 * pay first checks the schedule, then requires at least one valid address. After that it builds a
 * ProcessOrderModel from the selected address and opens DialogAceptarPedido with the model JSON,
 * the address description and the total. getAddressId also fills finalAddress and
 * addressDescription as a side effect, so the dialog depends on it having run.
 */
package zennovik.dominos.com.dominos.Carretilla;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.AddressSpinerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogAceptarPedido;
import zennovik.dominos.com.dominos.Models.ProcessOrderModel;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarretillaPagoEfectivoFragment extends Fragment {
    private static String TAG = "CarretillaPagoEfectivo";
    private Button btnPay;
    private Spinner addressSpinner;

    /**
     * Every saved address parsed from preferences; indexed by getAddressStatus while filtering.
     */
    private JSONArray addressArray;
    private JSONArray filteredAddress;
    private Activity context;

    private TextView totalLabel;
    /**
     * Holds the full label text, "Total: Q." plus the amount, and is passed unchanged to the
     * confirm dialog; it stays null if the order JSON fails to parse.
     */
    String orderTotal;
    String finalAddress;
    /**
     * Set only inside getAddressId, from the selected item's "address" field.
     */
    String addressDescription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carretilla_pago_efectivo, container, false);

        instantiating(view);
        prepareSpinners();
        setTotalLabel();
        addClicks();

        return view;
    }

    public static CarretillaPagoEfectivoFragment newInstance() {
        CarretillaPagoEfectivoFragment fragment = new CarretillaPagoEfectivoFragment();

        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so context is set before prepareSpinners and
        // setTotalLabel read preferences; the cast requires the host to be an Activity.
        this.context = (Activity) context;
    }

    private void instantiating(View view) {
        btnPay = (Button) view.findViewById(R.id.btnPay);
        addressSpinner = (Spinner) view.findViewById(R.id.addressSpinner);
        totalLabel = (TextView) view.findViewById(R.id.totalLabel);
    }

    private void addClicks() {
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The schedule is checked before the addresses, so a closed schedule shows the
                // stored close message even when no address exists.
                boolean isOpen = new Schedule(context).isScheduleOpen();
                if(!isOpen) {
                    SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                    String title = sharedPreferencesTools.getSharedPrefs("scheduleCloseMessage");
                    new ToastErrors(context).createToast(title);
                } else {
                    // filteredAddress stays null when no address with status "ok" was found
                    if (filteredAddress == null || filteredAddress.length() == 0) {
                        new ToastErrors(context).createToast("No hay direcciones asociadas a tu número telefónico.");
                    } else {
                        prepareDialog();
                    }
                }
            }
        });
    }

    private void prepareSpinners() {
        String address = new SharedPreferencesTools(context).getAddress();
        Log.d(TAG, "Address " + address);
        ArrayList<Object> filter = new ArrayList<>();
        addressArray = new JsonParser().getArrayFromString(address);

        // Example: statuses "OK", "pending" and "ok" give a two-entry filter, and only those two
        // appear in the spinner.
        if (addressArray.length() != 0) {
            for (int i = 0; i < addressArray.length(); i++) {
                // An entry missing "status" yields an empty string, which fails isValidAddress and
                // is skipped.
                String status = getAddressStatus(i);
                if (isValidAddress(status)) {
                    try {
                        filter.add(addressArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // With no valid entry, filteredAddress stays null and the spinner gets no adapter,
            // which the pay click then reports.
            if (filter.size() != 0) {
                filteredAddress = new JSONArray(filter);
                AddressSpinerAdapter adapter = new AddressSpinerAdapter(context, filteredAddress);
                addressSpinner.setAdapter(adapter);
            }
        }
    }

    private boolean isValidAddress(String status) {
        return status.toLowerCase().equals("ok");
    }

    private String getAddressStatus(int i) {
        String status = "";
        try {
            JSONObject json = addressArray.getJSONObject(i);
            status = json.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    private void setTotalLabel() {
        String currentOrder = new SharedPreferencesTools(context).getCurrentOrder();
        JSONObject jsonObject;

        try {
            // On a JSON error the label keeps its layout text.
            jsonObject = new JSONObject(currentOrder);
            jsonObject = jsonObject.getJSONObject("order");
            orderTotal = ("Total: Q." + jsonObject.getString("total"));
            totalLabel.setText(orderTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void prepareDialog() {
        // getModel() is evaluated before addressDescription is read as an argument, and it calls
        // getAddressId, which sets addressDescription, so the dialog receives the selected
        // address's description.
        DialogAceptarPedido dialogAceptarPedido = new DialogAceptarPedido(context, getModel(), addressDescription, orderTotal, false);
    }

    private int getAddressId() {
        JSONObject json;
        int id = 0;

        // The selected item's toString is parsed as a JSON object; if parsing or a field lookup
        // fails, the id stays 0.
        String selectedItem = addressSpinner.getSelectedItem().toString();
        try {
            json = new JSONObject(selectedItem);

            finalAddress = json.getString("name");
            addressDescription = json.getString("address");
            id = json.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    private String getModel() {
        ProcessOrderModel processOrderModel = new ProcessOrderModel();
        // The model is serialized with Gson, and that JSON string is what the confirm dialog
        // receives.
        processOrderModel.type = 1;
        processOrderModel.addressId = getAddressId();

        Gson gson = new Gson();
        return gson.toJson(processOrderModel);
    }
}
