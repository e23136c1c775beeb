/*
 * Lists the account's saved addresses in a swipeable ListView, reading a JSON array through
 * SharedPreferencesTools. From this list the user can add an address by hand, rename or delete
 * addresses whose status is "ok", or open DireccionesDeCuenta. Each action runs the same chain: a
 * dialog reports back through a callback, a prepare method checks the token and connection and
 * shows a blocking progress dialog, and a POST, PUT or DELETE request follows. The request's
 * CustomCallbackManager dismisses the dialog, handles error code 27 with the invalid-token dialog,
 * saves the returned address array and rebuilds the list with prepareListView. onAttach must set
 * context before onCreateView, since every helper uses it.
 */
package zennovik.dominos.com.dominos.MiCuenta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.AddressCallbackManager;
import zennovik.dominos.com.dominos.Callbacks.NewAddressCallback;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialgoNuevaDireccion;
import zennovik.dominos.com.dominos.Dialogs.DialogEliminarDireccion;
import zennovik.dominos.com.dominos.Dialogs.DialogNombraDireccion;
import zennovik.dominos.com.dominos.DireccionesDeCuenta;
import zennovik.dominos.com.dominos.Models.AddAddressManuallyModel;
import zennovik.dominos.com.dominos.Models.UpdateAdressNameModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiCuentaDireccionesFragment extends Fragment {

    /**
     * Holds the host Activity from onAttach; it is the context for toasts, dialogs, preferences
     * and every request.
     */
    Activity context;
    ListView directionsListView;
    Button addDirection, syncDirection;
    TextView noAddressLabel;
    ToastErrors toast;
    ProgressDialog progressDialog;
    /**
     * Receive results from the rename and delete dialogs, with the address id, and turn them into
     * server requests.
     */
    AddressCallbackManager clickNameCallBackManager, clickDeleteAddressCallbackManager;
    /**
     * Handle the server responses for rename, delete and manual add; each one dismisses
     * progressDialog first.
     */
    CustomCallbackManager changeNameCallbackManager, deleteAddressCallbackManager, addAddressManually;
    Gson gson;
    DireccionesListViewAdapter adapter;
    NewAddressCallback addressCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_cuenta_direcciones_fragment,container,false);
        // instantiating must come before prepareListView, which uses toast and the views. All
        // callbacks are created here, before any click listener can fire and read them.
        instantiating(view);addCallBacks();
        addClick();
        prepareListView();
        return view;
    }

    public static MiCuentaDireccionesFragment newInstance() {
        MiCuentaDireccionesFragment fragment = new MiCuentaDireccionesFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The cast assumes the host is an Activity; any other Context throws ClassCastException
        // here.
        this.context = (Activity) context;
        super.onAttach(context);
    }

    private void instantiating(View view) {
        directionsListView = (ListView) view.findViewById(R.id.directionsListView);
        addDirection = (Button) view.findViewById(R.id.addDirection);
        syncDirection = (Button) view.findViewById(R.id.syncDirection);
        noAddressLabel = (TextView) view.findViewById(R.id.noAddressLabel);
        toast = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
        gson = new Gson();
    }

    /**
     * Builds a new adapter from the stored array on every call. It runs when the view is created
     * and again after each successful add, rename or delete, so the list always reflects what was
     * last saved.
     */
    private void prepareListView(){
        JSONArray jsonArray = getAddress();
        // null means nothing is stored or the stored text is not a JSON array; an empty array "[]"
        // takes the other branch with length 0.
        if(jsonArray == null){
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }else{

            adapter = new DireccionesListViewAdapter(context,jsonArray);
            // An empty array shows the no-address label and hides the list, but an adapter is
            // still set. A non-empty one shows the list again (after the first address is added).
            if(jsonArray.length() == 0){
                noAddressLabel.setVisibility(View.VISIBLE);
                directionsListView.setVisibility(View.GONE);
            }else{
                noAddressLabel.setVisibility(View.GONE);
                directionsListView.setVisibility(View.VISIBLE);
            }
            directionsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void addClick(){
        addDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialgoNuevaDireccion(context, addressCallback);
            }
        });
        syncDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,DireccionesDeCuenta.class);
                intent.putExtra("previousActivity",2);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns null when no address string is stored or it fails to parse; the parse exception is
     * only printed.
     */
    private JSONArray getAddress(){
        String addressArray = new SharedPreferencesTools(context).getAddress();
        JSONArray jsonArray = null;
        if(addressArray != null){
            try {
                jsonArray = new JSONArray(addressArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Reads rows straight from the JSONArray by position; each element is expected to be an object
     * with name, address, status and id.
     */
    private class DireccionesListViewAdapter extends BaseSwipeAdapter {
        Activity context;
        JSONArray jsonArray;

        public DireccionesListViewAdapter(Activity context,JSONArray jsonArray){
            this.context = context;
            this.jsonArray = jsonArray;
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // The library uses this SwipeLayout id inside each row to manage its swipe state.
            return R.id.swipeLayoutDirections;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.mi_cuenta_direcciones_item, null);
        }

        @Override
        public void fillValues(final int position, View view) {
            final RelativeLayout  editName= (RelativeLayout) view.findViewById(R.id.editName);
            final RelativeLayout deleteDirection = (RelativeLayout) view.findViewById(R.id.deleteDirection);
            TextView addressName = (TextView) view.findViewById(R.id.addressName);
            final TextView address = (TextView) view.findViewById(R.id.address);
            RelativeLayout pendingAddressIcon = (RelativeLayout) view.findViewById(R.id.pendingAddressIcon);
            // A missing status yields "", which isValidAddress rejects, so such a row shows the
            // pending icon and blocks edit and delete.
            String addressStatus = getStatus(position);
            final boolean isValidStatus = isValidAddress(addressStatus);

            if (isValidStatus) {
                pendingAddressIcon.setVisibility(View.GONE);
            } else {
                pendingAddressIcon.setVisibility(View.VISIBLE);

            }
            // If name or address is missing, the exception is printed and addClicks is skipped for
            // this row.
            try {
                addressName.setText(jsonArray.getJSONObject(position).getString("name"));
                address.setText(jsonArray.getJSONObject(position).getString("address"));
                addClicks(editName,deleteDirection,position,isValidStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the JSON object.
            return i;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the position only if the element is not an object. optLong returns 0
            // when "id" is missing or not numeric, so {"id":15} gives 15 and {} gives 0. This id
            // is appended to the rename and delete URLs.
            long id = position;
            try {
                id = jsonArray.getJSONObject(position).optLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        private boolean isValidAddress (String addressStatus){
            // Case-insensitive, so "OK" and "ok" pass; any other value, such as "pending", fails.
            String status = addressStatus.toLowerCase();
            return status.equals("ok");
        }

        private String getStatus(int position){
            String status = "";
            try {
                status =  jsonArray.getJSONObject(position).getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return status;
        }

        /**
         * isValidStatus is captured when the row is filled, so a click uses the status seen at
         * that time.
         */
        private void addClicks(RelativeLayout editName, RelativeLayout deleteAddress, final int position, final boolean isValidStatus){
            editName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isValidStatus){
                        toast.createToast("Tu dirección está siendo validada, podrás editar o eliminar los datos una vez que el proceso finalice.");
                    }else{
                        // The rename dialog receives the row id; AddressCallbackManager's
                        // signature carries an id back to clickNameCallBackManager.
                        new DialogNombraDireccion(context,clickNameCallBackManager,getItemId(position));
                    }
                }
            });
            deleteAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isValidStatus){
                        toast.createToast("Tu dirección está siendo validada, podrás editar o eliminar los datos una vez que el proceso finalice.");
                    }else{
                        new DialogEliminarDireccion(context,clickDeleteAddressCallbackManager,getItemId(position));
                    }
                }
            });
        }
    }


    public void addCallBacks() {
        // Dialog results for a new address go straight to the POST request; the ready flag is not
        // checked.
        addressCallback = new NewAddressCallback() {
            @Override
            public void responseReceived(boolean ready, String addressName, String address, String deliveryIndications) {
                prepareAddAddressManuallyRequest(addressName,address, deliveryIndications);
            }
        };
        addAddressManually = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String response) {
                progressDialog.dismiss();
                // A null body is treated as a network failure whether ready is true or false.
                if (response == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else {
                    if (ready) {
                        try {
                            // A successful body must be an object holding an "address" array. The
                            // current token is stored again, then the array is saved, and only
                            // then is the list rebuilt, because prepareListView reads the saved
                            // array.
                            JSONObject meUser = new JSONObject(response);
                            JSONArray jsonArray = meUser.getJSONArray("address");
                            String oldToken = new SharedPreferencesTools(context).getToken();
                            new SharedPreferencesCreator(context).tokenCreator(oldToken);
                            new SharedPreferencesCreator(context).addressCreator(jsonArray.toString());
                            getAddress();
                            prepareListView();
                            toast.createToast("Tu dirección ha sido enviada, en un momento estará lista para utilizar");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Code 27 opens the invalid-token dialog; other errors go to a
                        // context-aware ErrorParser for display.
                        if (new ErrorParser(response).getSingleErrorCode() == 27) {
                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        } else {
                            new ErrorParser(context,response).showErrorWhitToast();
                        }
                    }
                }
            }
        };
        clickNameCallBackManager = new AddressCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String newName, long id) {
                // The rename request is sent only when the dialog reports ready; otherwise nothing
                // happens.
                if (ready) {
                    prepareChangeAddressNameRequest(newName, id);
                }
            }
        };
        changeNameCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String response) {
                progressDialog.dismiss();
                // Order of checks: no body and not ready means a network failure. Error code 27 is
                // tested next, before success. Then the address array is extracted, and a null or
                // empty one only shows a toast. The array is saved and the list rebuilt only when
                // ready with a body. For example, a successful body with an empty array shows the
                // toast and leaves the list unchanged.
                if(!ready && response==null){
                    toast .createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (new ErrorParser(response).getSingleErrorCode()==27){
                    new InvalidTokenAlertDialog(context).alertDialogBuilder();
                } else {
                    JsonParser parser = new JsonParser();
                    String addressArray = parser.getAddressArray(response);
                    if(addressArray==null){
                        toast.createToast("No hay direcciones asociadas a tu número telefónico.");
                    } else {
                        if(addressArray.isEmpty()){
                            toast.createToast("No hay direcciones asociadas a tu número telefónico.");
                        } else {
                            if(ready && response != null) {
                                SharedPreferencesCreator preferencesCreator =
                                        new SharedPreferencesCreator(context);
                                preferencesCreator.addressCreator(addressArray);
                                prepareListView();
                            }else{
                                new ErrorParser(context,response).showErrorWhitToast();
                            }

                        }
                    }
                }
            }
        };
        clickDeleteAddressCallbackManager = new AddressCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String callback, long id) {
                if(ready){
                    prepareDeleteAddressRequest(id);
                }
            }
        };
        // Follows the same order of checks as the rename handler, applied to the delete response.
        deleteAddressCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean ready, String response) {
                progressDialog.dismiss();
                if (!ready && response == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (new ErrorParser(response).getSingleErrorCode() == 27) {
                    new InvalidTokenAlertDialog(context).alertDialogBuilder();
                } else {
                    JsonParser parser = new JsonParser();
                    String addressArray = parser.getAddressArray(response);
                    if (addressArray == null) {
                        toast.createToast("No hay direcciones asociadas a tu número telefónico.");
                    } else {
                        if (addressArray.isEmpty()) {
                            toast.createToast("No hay direcciones asociadas a tu número telefónico.");
                        } else {
                            if (ready && response != null) {
                                SharedPreferencesCreator preferencesCreator =
                                        new SharedPreferencesCreator(context);
                                preferencesCreator.addressCreator(addressArray);
                                prepareListView();
                            } else {
                                new ErrorParser(context,response).showErrorWhitToast();
                            }

                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing further when optimalConditionsToRequest fails; that method has already shown
     * the dialog or toast.
     */
    private void prepareAddAddressManuallyRequest(String addressName, String address, String deliveryIndications) {
        String token = new SharedPreferencesTools(context).getToken();
        if (optimalConditionsToRequest(token)) {
            progressDialog.show();
            progressDialog.setCancelable(false);
            String apiUrl = StringCollection.Urls.ADD_ADDRESS_API;
            String postBody = getAddAddressManuallyModel(addressName, address, deliveryIndications);
            sendAddAddressManuallyRequest(postBody, apiUrl, token);
        }
    }

    private void sendAddAddressManuallyRequest(String postBody, String apiUrl, String token) {
        try {
            new PostRequest(context, postBody, addAddressManually).sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }


    private String getAddAddressManuallyModel(String addressName, String address, String deliveryIndications) {
        AddAddressManuallyModel request = new AddAddressManuallyModel();
        // Every manual address is sent with type fixed at 2, together with name, address and
        // delivery notes as notes.
        request.type = 2;
        request.name = addressName;
        request.address = address;
        request.notes = deliveryIndications;
        return gson.toJson(request);
    }

    /**
     * A null token opens the invalid-token dialog and no connection shows a toast. It returns true
     * only when there is both a token and a connection.
     */
    private boolean optimalConditionsToRequest(String token) {
        boolean isReady = false;
        if (token == null) {
            new InvalidTokenAlertDialog(context).alertDialogBuilder();
        } else {
            if (!InternetConnection.isConnected(context)) {
                toast.createToast("No estás conectado a internet.");
            } else {
                isReady = true;
            }
        }
        return isReady;
    }

    private void prepareDeleteAddressRequest(long id){
        String token = new SharedPreferencesTools(context).getToken();
        if(optimalConditionsToRequest(token)) {
            progressDialog.show();
            progressDialog.setCancelable(false);
            // The id is appended directly to the base URL; for example, id 15 gives
            // REMOVE_ADDRESS_API followed by "15".
            String apiUrl = StringCollection.Urls.REMOVE_ADDRESS_API + id;
            sendDeleteAddressRequest(apiUrl, token);
        }
    }

    private void prepareChangeAddressNameRequest(String newName, long id){
        String token = new SharedPreferencesTools(context).getToken();
        // Rename does its own checks: a null token gives a generic toast here, not the
        // invalid-token dialog used by add and delete.
        if(token==null){
            toast.createToast("Algo salió mal, inténtalo más tarde");
        } else {
            if(!InternetConnection.isConnected(context)){
                toast.createToast("No estás conectado a internet.");
            } else {
                String postBody = getEditAddressModel(newName);
                String apiUrl = StringCollection.Urls.UPDATE_ADDRESS_NAME_API+id;
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendChangeAddressNameRequest(postBody,apiUrl,token);
            }
        }
    }

    private void sendDeleteAddressRequest(String apiUrl, String token) {
        try {
            new DeleteRequest(context, null, deleteAddressCallbackManager).sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
            // Shows the raw exception message as the toast text.
            toast.createToast(e.getMessage());
        }
    }

    private void sendChangeAddressNameRequest(String postBody, String apiUrl, String token) {
        try {
            new PutRequest(context, postBody, changeNameCallbackManager).sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
            toast.createToast(e.getMessage());
        }
    }

    /**
     * The body carries only the new name; the address id travels in the URL built by
     * prepareChangeAddressNameRequest.
     */
    private String getEditAddressModel(String newName){
        UpdateAdressNameModel request = new UpdateAdressNameModel();
        request.name = newName;
        return gson.toJson(request);
    }
}
