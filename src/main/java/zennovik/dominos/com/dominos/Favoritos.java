/*
 * Shows the signed-in user's saved favorite orders and lets them open the details of each one,
 * rename it, unmark it or share it. onCreate finds the views, builds the callbacks and then sends
 * a GET to the favorites endpoint. Its callback saves the refreshed token and fills a swipe list
 * from the response's "favorites" array. Row buttons open dialogs whose FavoritesCallbackManager
 * replies trigger PUT requests to the favorites URL plus the row's internalOrder, and the PUT
 * callback rebuilds the list from the array it gets back. A rename sends two PUTs in sequence,
 * carrying its target in currentName and currentInternalOrder, and onResume refreshes the
 * cart-count badge from the stored current order.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.FavoritesCallbackManager;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogDetalleFavorito;
import zennovik.dominos.com.dominos.Dialogs.DialogEliminarFavorito;
import zennovik.dominos.com.dominos.Dialogs.DialogNombrarFavorito;
import zennovik.dominos.com.dominos.Headers.Header;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Models.FavoritesModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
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

public class Favoritos extends Activity
{
    private Activity context;
    private LinearLayout noFavoritesLayout;
    private LinearLayout addFavorites;
    private ListView listFavorite;
    private Gson gson;
    /**
     * One callback per kind of request: the favorites GET, the user-data GET sent when sharing,
     * the PUT that ends a delete or a rename, and the first PUT of a rename.
     */
    private CustomCallbackManager customCallbackManager, shareCustomCallback, deleteCustomCallbackManager, updatingNameCallbackManager;
    private RelativeLayout btnPizzaYa;
    private ProgressDialog progressDialog;
    private FavoriteAdapter favoriteAdapter;
    private ToastErrors toast;
    private TextView itemsOrdered;
    private FavoritesCallbackManager favoritesCallbackManager, updateNameDialogCallback;
    /**
     * Holds the rename target between the two rename PUTs, because the second PUT is sent from
     * updatingNameCallbackManager, which receives only the response.
     */
    private int currentInternalOrder;
    private String currentName;
    /**
     * Set by the row's edit click (true) or delete click (false) before its dialog opens, and read
     * later by deleteCustomCallbackManager to choose the success toast; nothing resets it, so it
     * reflects the last row button pressed.
     */
    private boolean changeName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DominosApplication application = (DominosApplication) getApplication();
        application.startTracking();
        setContentView(R.layout.favoritos);
        // Order matters: instantiating sets the context, progressDialog and toast that everything
        // after it uses, and addCallbacks must run before prepareRequest because the GET receives
        // customCallbackManager at send time.
        instantiating();
        addCallbacks();
        prepareRequest();
        addClicks();
        addFooter();
    }

    private void instantiating()
    {
        context = this;
        new Header(context);
        progressDialog = new ProgressDialog(context);
        gson = new Gson();
        toast = new ToastErrors(context);

        noFavoritesLayout = (LinearLayout) findViewById(R.id.noFavoritesLayout);
        addFavorites = (LinearLayout) findViewById(R.id.addFavorites);
        btnPizzaYa = (RelativeLayout) findViewById(R.id.btnPizzaYa);
        listFavorite = (ListView) findViewById(R.id.listFavorite);
        itemsOrdered = (TextView) findViewById(R.id.itemsOrdered);
    }

    private void addFooter()
    {
        // Passing true makes simularFoco paint this screen's own button with the activePizzaYa
        // color.
        Footer footer = new Footer(this, btnPizzaYa, true);
        footer.agregarFunciones();
        footer.simularFoco();
        // This has to follow agregarFunciones, because setting a click listener makes the view
        // clickable again; turning clickability off here stops the favorites button from
        // relaunching this screen.
        btnPizzaYa.setClickable(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the badge follows changes made
        // to the stored order on other screens.
        inspectExistingOrder();
    }

    private void prepareList(JSONArray jsonArray)
    {
        // A new adapter replaces the old one on each successful response, so the list mirrors the
        // array from the latest reply.
        favoriteAdapter = new FavoriteAdapter(this, jsonArray);
        listFavorite.setAdapter(favoriteAdapter);
        favoriteAdapter.notifyDataSetChanged();
    }

    private void addCallbacks()
    {
        customCallbackManager = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean success, String response)
            {
                // Dismissed first on every path, since this callback ends the initial load.
                progressDialog.dismiss();
                // Three outcomes: no success and no body means nothing came back, success means the
                // request worked, and no success with a body is an API error to parse.
                if(!success && response == null)
                {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(success)
                {
                    // The response carries both the favorites array and a fresh token; the token
                    // is saved so later requests read it back through SharedPreferencesTools.
                    JSONArray jsonArray = new JsonParser().getArrayFromObject(response, "favorites");
                    String token = new JsonParser().getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(token);
                    prepareList(jsonArray);
                }
                else
                {
                    int apiErrorCode = new ErrorParser(context, response).getSingleErrorCode();
                    // Code 30 swaps the list for the empty-state layout instead of showing an
                    // error, code 27 opens the invalid-token dialog, and any other code is shown
                    // as a toast.
                    if(apiErrorCode == 30)
                    {
                        noFavoritesLayout.setVisibility(View.VISIBLE);
                        listFavorite.setVisibility(View.GONE);
                    }
                    else if(apiErrorCode == 27)
                    {
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    }
                    else
                    {
                        new ErrorParser(context, response).showErrorWhitToast();
                    }
                }
            }
        };

        shareCustomCallback = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean success, String response)
            {
                // On success only the stored token is refreshed; the list is left as it is.
                progressDialog.dismiss();
                if(!success && response == null)
                {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(success)
                {
                    String token = new JsonParser().getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(token);
                }
                else
                {
                    int apiErrorCode = new ErrorParser(response).getSingleErrorCode();
                    if(apiErrorCode == 27)
                    {
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    }
                    else
                    {
                        new ErrorParser(context, response).showErrorWhitToast();
                    }
                }
            }
        };

        deleteCustomCallbackManager = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean success, String response)
            {
                progressDialog.dismiss();
                if(!success && response == null)
                {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(success)
                {
                    String token = new JsonParser().getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(token);
                    JSONArray jsonArray = new JsonParser().getArrayFromObject(response, "favorites");
                    prepareList(jsonArray);
                    // Both delete and rename end here, so changeName decides which message is
                    // shown.
                    if(changeName)
                    {
                        toast.createToast("El nombre de tu favorito ha sido actualizado.");
                    }
                    else
                    {
                        toast.createToast("Tu orden se ha eliminado de favoritos.");
                    }
                }
                else
                {
                    new ErrorParser(context, response).showErrorWhitToast();
                }
            }
        };

        // After the first rename request succeeds, the favorite is stored again under the new name
        updatingNameCallbackManager = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean success, String response)
            {
                // The dialog is dismissed only on the failure paths; on success it stays up while
                // prepareAddFavoriteRequest sends the second PUT, whose callback dismisses it.
                if(!success && response == null)
                {
                    progressDialog.dismiss();
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(success)
                {
                    String token = new JsonParser().getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(token);
                    // Uses the fields saved by updateNameDialogCallback and passes true as the
                    // flag, whatever requestType the dialog sent for the first PUT.
                    prepareAddFavoriteRequest(true, currentName, currentInternalOrder);
                }
                else
                {
                    progressDialog.dismiss();
                    new ErrorParser(context, response).showErrorWhitToast();
                }
            }
        };

        favoritesCallbackManager = new FavoritesCallbackManager()
        {
            @Override
            public void responseReceived(boolean requestType, String name, int internalOrder)
            {
                // The delete dialog's reply goes straight into a single PUT.
                prepareDeleteRequest(requestType, name, internalOrder);
            }
        };

        updateNameDialogCallback = new FavoritesCallbackManager()
        {
            @Override
            public void responseReceived(boolean requestType, String name, int internalOrder)
            {
                // Stored before the first PUT so the follow-up request can rebuild the same
                // target.
                currentInternalOrder = internalOrder;
                currentName = name;
                prepareDeleteRequestBeforeToUpdate(requestType, name, internalOrder);
            }
        };
    }

    private void addClicks()
    {
        addFavorites.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Favoritos.this, MiCuenta.class);
                // Opens the account screen at tab index 1 and closes this screen so it is not left
                // behind it.
                intent.putExtra("tabIndex", 1);
                startActivity(intent);
                finish();
            }
        });

    }

    private void prepareAddFavoriteRequest(boolean requestType, String name, int internalOrder)
    {
        if(!InternetConnection.isConnected(context))
        {
            // The first step's progress dialog is still showing.
            progressDialog.dismiss();
            toast.createToast("No estás conectado a internet.");
        }
        else
        {
            // The row's internalOrder is appended to the base URL as text; for example, 12 gives
            // FAVORITE_ORDER followed by "12".
            String apiUrl = StringCollection.Urls.FAVORITE_ORDER + internalOrder;
            String token = new SharedPreferencesTools(context).getToken();
            String model = getFavoriteModel(requestType, name);
            // Routed through deleteCustomCallbackManager, which dismisses the progress dialog,
            // redraws the list and shows the rename toast because changeName is true.
            sendDeleteRequest(model, apiUrl, token);
        }
    }

    private void prepareDeleteRequestBeforeToUpdate(boolean requestType, String name, int internalOrder)
    {
        if(!InternetConnection.isConnected(context))
        {
            toast.createToast("No estás conectado a internet.");
        }
        else
        {
            String apiUrl = StringCollection.Urls.FAVORITE_ORDER + internalOrder;
            String token = new SharedPreferencesTools(context).getToken();
            String model = getFavoriteModel(requestType, name);
            // Shown before sending and made non-cancelable, so it cannot be dismissed while the
            // two-step rename is pending.
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendRequestBeforeToUpdate(model, apiUrl, token);
        }
    }

    private void sendRequestBeforeToUpdate(String model, String apiUrl, String token)
    {
        try
        {
            // The reply goes to updatingNameCallbackManager, which starts the second step.
            new PutRequest(context, model, updatingNameCallbackManager).sendRequest(apiUrl, token);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void prepareRequest()
    {
        if(!InternetConnection.isConnected(context))
        {
            toast.createToast("No estás conectado a internet.");
        }
        else
        {
            // The bare endpoint, with no internalOrder, is used for the list request whose reply
            // is read as the favorites array.
            String apiUrl = StringCollection.Urls.FAVORITE_ORDER;
            String token = new SharedPreferencesTools(context).getToken();
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendGetFavoritesRequest(apiUrl, token);
        }
    }

    private void prepareDeleteRequest(boolean requestType, String name, int internalOrder)
    {
        if(!InternetConnection.isConnected(context))
        {
            toast.createToast("No estás conectado a internet.");
        }
        else
        {
            String apiUrl = StringCollection.Urls.FAVORITE_ORDER + internalOrder;
            String model = getFavoriteModel(requestType, name);
            String token = new SharedPreferencesTools(context).getToken();
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendDeleteRequest(model, apiUrl, token);
        }
    }

    private void sendDeleteRequest(String model, String apiUrl, String token)
    {
        try
        {
            new PutRequest(context, model, deleteCustomCallbackManager).sendRequest(apiUrl, token);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON body used by every PUT: the flag and the name are set on a FavoritesModel,
     * which Gson then serializes.
     */
    private String getFavoriteModel(boolean requestType, String name)
    {
        FavoritesModel model = new FavoritesModel();
        model.favorite = requestType;
        model.name = name;
        return gson.toJson(model);
    }

    private void sendGetFavoritesRequest(String apiUrl, String token)
    {
        try
        {
            // The GET is sent with no body.
            new GetRequest(context, null, customCallbackManager).sendRequest(apiUrl, token);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void sendShareRequest(String apiUrl, String token)
    {
        try
        {
            new GetRequest(context, null, shareCustomCallback).sendRequest(apiUrl, token);
        }
        catch(Exception e)
        {
            // If sending throws, this sender dismisses the dialog before logging.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    private void prepareShareRequest()
    {
        if(!InternetConnection.isConnected(context))
        {
            toast.createToast("No estás conectado a internet.");
        }
        else
        {
            // Called after the share chooser opens; on success shareCustomCallback only stores the
            // token returned by this user-data GET.
            String token = new SharedPreferencesTools(context).getToken();
            String apiUrl = StringCollection.Urls.GET_USER_DATA_API;
            progressDialog.show();
            progressDialog.dismiss();
            sendShareRequest(apiUrl, token);
        }
    }

    private void inspectExistingOrder()
    {
        // The stored current order is a JSON string, and the length of its order.items array is
        // shown on the badge.
        String currentOrder = new SharedPreferencesTools(context).getCurrentOrder();
        if(itemsOrdered != null)
        {
            if(currentOrder == null)
            {
                if(itemsOrdered != null)
                {
                    itemsOrdered.setVisibility(View.GONE);
                }
            }
            else
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(currentOrder);
                    JSONArray jsonArray = jsonObject.getJSONObject("order").getJSONArray("items");
                    // An empty items array clears the stored order, so later checks take the null
                    // branch directly.
                    if(jsonArray.length() <= 0)
                    {
                        new SharedPreferencesCreator(context).currentOrderCreator(null);
                        itemsOrdered.setVisibility(View.GONE);
                    }
                    else
                    {
                        // For example, an order with three items gives the text "3", shown with a
                        // 500 ms pulse.
                        String currentItemsInOrder = "" + jsonArray.length();
                        if(itemsOrdered != null)
                        {
                            itemsOrdered.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.Pulse).duration(500).playOn(itemsOrdered);
                            itemsOrdered.setText(currentItemsInOrder);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // On a parse failure the badge keeps whatever state it had.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swipe-enabled list adapter over the favorites array; each row has edit, delete and share
     * buttons, and tapping its body opens the detail dialog.
     */
    private class FavoriteAdapter extends BaseSwipeAdapter
    {
        JSONArray jsonArray;
        Activity context;

        FavoriteAdapter(Activity context, JSONArray jsonArray)
        {
            this.jsonArray = jsonArray;
            this.context = context;
        }

        @Override
        public int getSwipeLayoutResourceId(int position)
        {
            return R.id.swipeLayoutFavorite;
        }

        @Override
        public View generateView(int position, ViewGroup parent)
        {
            // Inflated without a parent; BaseSwipeAdapter then calls fillValues on it for the
            // position.
            return LayoutInflater.from(context).inflate(R.layout.favorito_item, null);
        }

        @Override
        public void fillValues(int position, View convertView)
        {
            // Listeners are attached on every fill, replacing any set for an earlier position this
            // view showed.
            TextView nameFavoriteLabel = (TextView) convertView.findViewById(R.id.nameFavoriteLabel);
            RelativeLayout deleteFavoriteBtn = (RelativeLayout) convertView.findViewById(R.id.deleteFavoriteBtn);
            LinearLayout perfilPedidosParentContainer = (LinearLayout) convertView.findViewById(R.id.perfilPedidosParentContainer);
            RelativeLayout editFavoriteName = (RelativeLayout) convertView.findViewById(R.id.editFavoriteName);
            ImageView shareBtn = (ImageView) convertView.findViewById(R.id.shareBtn);

            String nameFavorite = getFavoriteName(position);
            nameFavoriteLabel.setText(nameFavorite);
            addClicks(editFavoriteName, deleteFavoriteBtn, shareBtn, position);
            addClickInfoBtn(perfilPedidosParentContainer, position);
        }

        // At most five favorites are shown
        @Override
        public int getCount()
        {
            // For example, 8 entries give 5 rows and 3 entries give 3, so entries from index 5
            // onward never get a row.
            return jsonArray.length() < 5 ? jsonArray.length() : 5;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null if the entry at this position cannot be read as an object.
            JSONObject jsonObject = null;
            try
            {
                jsonObject = jsonArray.getJSONObject(position);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id.
            return position;
        }

        private String getFavoriteName(int position)
        {
            // An unreadable entry gives an empty label rather than an exception.
            String name = "";
            try
            {
                name = jsonArray.getJSONObject(position).getString("name");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return name;
        }

        private int getInternalOrder(int position)
        {
            // Defaults to 0 when the field is missing or not an int, and that 0 is what the
            // dialogs then receive.
            int internalOrder = 0;
            try
            {
                internalOrder = jsonArray.getJSONObject(position).getInt("internalOrder");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return internalOrder;
        }

        private void addClicks(RelativeLayout edit, RelativeLayout delete, ImageView imageView, final int position)
        {
            edit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Set before the dialog opens so the later PUT reply shows the rename toast.
                    changeName = true;
                    new DialogNombrarFavorito(context, updateNameDialogCallback, getInternalOrder(position));
                }
            });
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeName = false;
                    new DialogEliminarFavorito(context, favoritesCallbackManager, getInternalOrder(position));
                }
            });
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The row's "share" string is sent as plain text through the system
                        // chooser titled "Compartir".
                        String url = jsonArray.getJSONObject(position).getString("share");
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                        context.startActivity(Intent.createChooser(sharingIntent, "Compartir"));
                        // Runs right after the chooser is launched, without waiting for the user's
                        // choice.
                        prepareShareRequest();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        private void addClickInfoBtn(LinearLayout linearLayout, final int position)
        {
            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Passes the whole row object, so the detail dialog reads the fields it
                        // needs from it.
                        JSONObject jsonObject = jsonArray.getJSONObject(position);
                        new DialogDetalleFavorito(context, jsonObject);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
