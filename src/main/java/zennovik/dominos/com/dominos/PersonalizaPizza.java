/*
 * Lets the user configure a pizza from a JSON object passed in the launching intent, then posts it
 * as an order item. The size spinner loads that size's crusts into the crust spinner. Each crust
 * selection sets the unit price, the half-and-half options and the removable toppings, all held in
 * fields that later listeners and the request builders read. The quantity field, its plus and
 * minus buttons and a text watcher keep the total label equal to price times quantity. The order
 * button checks connectivity, the stored token and the quantity, serializes a ProductModel with
 * Gson and sends it; a successful reply stores the returned token and order and restarts at the
 * Menu screen.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.RemoveIngredientsAdapter;
import zennovik.dominos.com.dominos.CustomObjects.SpinnerPizzaSizeAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Headers.HeaderPersonalizaPizza;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Models.ProductModel;
import zennovik.dominos.com.dominos.Models.SettingsModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizaPizza extends Activity {

    /**
     * Handles the add-item reply; built once in addCallbacks and handed to each PostRequest this
     * screen creates.
     */
    CustomCallbackManager addItemCallbackManager;
    ToastErrors toast;
    ProgressDialog progressDialog;
    /**
     * Created only once a crust with toppings is selected, so it is null before that; the model
     * builders check for null before reading removals from it.
     */
    RemoveIngredientsAdapter ingredientsAdapter;
    RelativeLayout removeIngredients;
    ExpandableHeightListView removeIngredientsList;
    private LinearLayout switchContainer;
    private LinearLayout primeraEspecialidad;
    private LinearLayout segundaEspecialidad;
    private LinearLayout removeIngredientsContainer;
    private TextView activityTitle;
    private TextView textCuantasDeseas;
    private TextView labelMitadMitad;

    private TextView labelEligeTamanio;
    private TextView labelEligeTipoMasa;
    private TextView labelPrimeraEspecialidad;
    private TextView labelSegundaEspecialidad;

    private Activity context;
    private ImageView minusBtn;
    private ImageView plusBtn;
    private EditText editTextItemQuantity;
    private Switch mitadMitad;
    /**
     * Code of the second half's specialty, sent as the single entry of settings.products by both
     * model builders; set by the half spinner or setHalfPizzaCode, and cleared to null when
     * half-and-half is switched off.
     */
    private String halfPizzaCode;
    private Switch extraQuesoSwitch;
    private TextView extraCheeseAlert;

    private TextView itemsOrdered;
    private Button makeOrder;

    private Gson gson;
    private ArrayList<String> listPizzaSize;
    private Spinner spinnerPizzaSize;
    private Spinner spinnerMasses;
    private Spinner secondHalfSpinner;
    /**
     * The 'sizes' array of the pizza object; a size spinner position indexes straight into it.
     */
    private JSONArray pizzaSizeJsonArray;
    /**
     * Crusts of the selected size, replaced on each size selection; crust spinner positions index
     * into it.
     */
    private JSONArray massesJsonArray;
    private JSONObject massesJsonObject;
    /**
     * The 'halfs' array of the selected crust, or null when the crust has no such key.
     */
    private JSONArray halfJsonArray;
    /**
     * The 'toppings' array of the selected crust, or null when absent; read by mitadMitadDisable
     * and by the ingredients adapter.
     */
    private JSONArray toppingsJsonArray;
    private SpinnerPizzaSizeAdapter massAdapter;
    private SpinnerPizzaSizeAdapter halfAdapter;
    private JSONObject currentPizzaObject;
    /**
     * Unit price of the selected crust, zero until a crust selection is reported.
     */
    private double price;
    /**
     * Last parsed quantity, 0 for a blank field; written by both the text watcher and the crust
     * listener.
     */
    private int quantity;
    private TextView pizzaName;
    private TextView firstHalfLabel;
    private TextView secondSpecialityLabel;
    private TextView firstHalfDescriptionLabel;
    private TextView removeIngredientsLabel;
    private TextView priceLabel;
    /**
     * Prefix of the total label; the formatted amount is appended to it.
     */
    private String textLabel;
    /**
     * Always two decimals, so a total of 171.0 shows as 171.00 and zero as 0.00.
     */
    private DecimalFormat numberFormat;

    /**
     * Order matters: instantiating binds every view the later steps touch, getPizzaObject must
     * fill currentPizzaObject and pizzaSizeJsonArray before setCurrentPizzaText, addPizzaSizes and
     * prepareSpinner read them, and the switch listener is attached before the spinners so that
     * hideHalfHalf unchecking the switch runs mitadMitadDisable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) this.getApplication()).startTracking();
        setContentView(R.layout.personaliza_pizza);
        instantiating();
        addCallbacks();
        loadAnimations();
        changeFont();
        addMarquee();
        addClick();
        addSwitchListener();
        getPizzaObject();
        setCurrentPizzaText();
        prepareViewsToShow();
        addPizzaSizes();
        prepareSpinner();
        addChangeTextListener();
    }

    private void instantiating() {
        // The price label starts with just this prefix until a crust selection appends a number.
        textLabel = "TOTAL: Q.";
        context = this;
        HeaderPersonalizaPizza header = new HeaderPersonalizaPizza(context);
        activityTitle = (TextView) findViewById(R.id.activityTitle);
        textCuantasDeseas = (TextView) findViewById(R.id.labelCuantasDeseas);
        labelMitadMitad = (TextView) findViewById(R.id.labelMitadMitad);
        labelEligeTamanio = (TextView) findViewById(R.id.labelEligeTamanio);
        labelEligeTipoMasa = (TextView) findViewById(R.id.labelEligeTipoMasa);
        labelPrimeraEspecialidad = (TextView) findViewById(R.id.labelPrimeraEspecialidad);
        labelSegundaEspecialidad = (TextView) findViewById(R.id.labelSegundaEspecialidad);
        pizzaName = (TextView) findViewById(R.id.pizzaName);
        firstHalfLabel = (TextView) findViewById(R.id.firstHalfLabel);
        secondSpecialityLabel = (TextView) findViewById(R.id.secondSpecialityLabel);
        firstHalfDescriptionLabel = (TextView) findViewById(R.id.firstHalfDescriptionLabel);
        removeIngredientsLabel = (TextView) findViewById(R.id.removeIngredientsLabel);
        removeIngredientsList = (ExpandableHeightListView) findViewById(R.id.removeIngredientsList);
        itemsOrdered = (TextView) findViewById(R.id.itemsOrdered);
        makeOrder = (Button) findViewById(R.id.makeOrder);
        mitadMitad = (Switch) findViewById(R.id.mitadMitad);
        extraQuesoSwitch = (Switch) findViewById(R.id.extraQuesoSwitch);
        extraCheeseAlert = (TextView) findViewById(R.id.extraCheeseAlert);
        // Called here, after the switch and its alert are bound, because the listener it attaches
        // uses both.
        setupExtraQuesoSwitch();
        minusBtn = (ImageView) findViewById(R.id.minusBtn);
        plusBtn = (ImageView) findViewById(R.id.plusBtn);
        editTextItemQuantity = (EditText) findViewById(R.id.editTextItemQuantity);
        primeraEspecialidad = (LinearLayout) findViewById(R.id.primeraEspecialidad);
        segundaEspecialidad = (LinearLayout) findViewById(R.id.segundaEspecialidad);
        switchContainer = (LinearLayout) findViewById(R.id.switchContainer);
        removeIngredientsContainer = (LinearLayout) findViewById(R.id.removeIngredientsContainer);
        removeIngredients = (RelativeLayout) findViewById(R.id.removeIngredients);
        gson = new Gson();
        listPizzaSize = new ArrayList<>();
        spinnerPizzaSize = (Spinner) findViewById(R.id.spinnerPizzaSize);
        spinnerMasses = (Spinner) findViewById(R.id.spinnerMasses);
        secondHalfSpinner = (Spinner) findViewById(R.id.secondHalfSpinner);
        priceLabel = (TextView) findViewById(R.id.priceLabel);
        priceLabel.setText(textLabel);
        numberFormat = new DecimalFormat("0.00");
        progressDialog = new ProgressDialog(context);
        toast = new ToastErrors(context);
    }

    /**
     * Extra cheese switch, it shows/hide alert
     */
    private void setupExtraQuesoSwitch() {
        extraQuesoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    extraCheeseAlert.setVisibility(View.VISIBLE);
                }else{
                    extraCheeseAlert.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * addCallBacks for the requests this activity can make: addItem.
     */
    private void addCallbacks() {
        addItemCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean requestStatus, String responseMessage) {
                // Dismissed first so the dialog shown in prepareAddItemRequest closes on every
                // outcome.
                progressDialog.dismiss();
                // Three outcomes: failure with no message is treated as a network problem, success
                // stores the reply and moves on, failure with a message is handed to ErrorParser.
                if(!requestStatus && responseMessage == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else if(requestStatus){
                    JsonParser jsonParser = new JsonParser();
                    String token = jsonParser.getToken(responseMessage);
                    // The reply carries a fresh token, stored before the whole reply is saved as
                    // the current order.
                    new SharedPreferencesCreator(context).tokenCreator(token);
                    new SharedPreferencesCreator(context).currentOrderCreator(responseMessage);
                    Intent intent = new Intent(PersonalizaPizza.this, Menu.class);
                    // Clearing the task leaves Menu as the only screen, so back does not return
                    // here; finish() then ends this activity as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }else{
                    new ErrorParser(context, responseMessage).showErrorWhitToast();
                }
            }
        };
    }

    private void setCurrentPizzaText() {
        try {
            // Both keys are read before any label is set, so a missing 'name' or
            // 'descriptionShort' leaves all three labels untouched.
            String currentPizza = currentPizzaObject.getString("name");
            String currentPizzaShortDescription = currentPizzaObject.getString("descriptionShort");

            firstHalfLabel.setText(currentPizza);
            pizzaName.setText(currentPizza);
            firstHalfDescriptionLabel.setText(currentPizzaShortDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addMarquee() {
        // A TextView must be selected for marquee ellipsizing to scroll, so these long labels
        // scroll instead of staying cut.
        labelMitadMitad.setSelected(true);
        labelEligeTamanio.setSelected(true);
        labelEligeTipoMasa.setSelected(true);
        labelPrimeraEspecialidad.setSelected(true);
        labelSegundaEspecialidad.setSelected(true);
    }

    private void prepareViewsToShow() {
    }

    private void addClick() {
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtractItem();
            }
        });
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });

        makeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAddItemRequest();
            }
        });

        removeIngredients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the removal list and swaps the container colors, so the header reads
                // white on blue while open and blue on white while closed.
                if (removeIngredientsList.getVisibility() == View.VISIBLE){
                    removeIngredientsList.setVisibility(View.GONE);
                    removeIngredientsContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco));
                    removeIngredientsLabel.setTextColor(ContextCompat.getColor(context, R.color.azulDominos));
                } else {
                    removeIngredientsList.setVisibility(View.VISIBLE);
                    removeIngredientsLabel.setTextColor(ContextCompat.getColor(context, R.color.blanco));
                    removeIngredientsContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.azulDominos));
                }
            }
        });
    }

    private void prepareAddItemRequest() {
        // Checks run in order: connectivity, then a stored token (none shows the anonymous-user
        // dialog), then quantity.
        if(!InternetConnection.isConnected(context)){
            toast.createToast("No estás conectado a internet.");
        }else{
            SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
            String token = sharedPreferencesTools.getToken();
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                int amount = getFinalAmount();
                // A quantity of 0, or a blank field which getFinalAmount turns into 0, closes the
                // screen without sending anything.
                if(amount <= 0){
                    finish();
                }else{
                    String apiUrl = StringCollection.Urls.ADD_ITEM_TO_ORDER_API;
                    String model;
                    // "oneFlavor" selects the model that also sends the crust topping.
                    if(getIntent().getStringExtra("pizzaType").equals("oneFlavor")){
                       model = getOneFlavorModel(amount);
                    }else{
                        model = getAddItemModel(amount);
                    }
                    progressDialog.show();
                    // Made non-cancelable so the dialog stays until the callback or the failure
                    // path in sendAddItemRequest dismisses it.
                    progressDialog.setCancelable(false);
                    sendAddItemRequest(model, apiUrl, token);
                }
            }
        }
    }

    /**
     *
     * @param amount
     * @return one flavor model
     */
    private String getOneFlavorModel(int amount) {
        // Builds the same payload as getAddItemModel plus the crust's topping as the last extra,
        // so extras is [EQ, topping] with extra cheese on and [topping] with it off.
        ProductModel model = new ProductModel();
        SettingsModel settingsModel = new SettingsModel();

        model.type = getIntent().getStringExtra("pizzaType");
        model.amount = amount;
        // The code comes from the selected crust entry, not from the pizza object itself.
        model.code = getItemCode();

        settingsModel.products = new ArrayList<>();
        settingsModel.products.add(halfPizzaCode);

        settingsModel.extras = new ArrayList<>();
        if(extraQuesoSwitch.isChecked()){
            settingsModel.extras.add("EQ");
        }

        // Added even when getTopping fell back to an empty string.
        settingsModel.extras.add(getTopping());

        settingsModel.removes = new ArrayList<>();
        HashMap<Integer, String> itemsRemoved = null;
        // Removals are read only while the removal section shows, collapsed or not. A hidden
        // section sends an empty removes array.
        if(removeIngredientsContainer.getVisibility() == View.VISIBLE && ingredientsAdapter != null){
            itemsRemoved = ingredientsAdapter.getItemsRemoved();
        }
        if(itemsRemoved != null){
            // Only the map's values are sent, in the map's own iteration order; the keys are
            // dropped.
            for (Map.Entry<Integer, String> entry : itemsRemoved.entrySet()) {
                settingsModel.removes.add(entry.getValue().toString());
            }
        }
        model.settings = settingsModel;
        return gson.toJson(model);
    }

    private String getTopping() {
        // Parses the crust spinner's selected item text as JSON and returns its 'topping', or an
        // empty string when the text is not JSON or lacks the key.
        String currentSpinerObject =spinnerMasses.getSelectedItem().toString();
        String topping;
        try {
            JSONObject jsonObject = new JSONObject(currentSpinerObject);
            topping = jsonObject.getString("topping");
        } catch (JSONException e) {
            e.printStackTrace();
            topping = "";
        }
        return topping;
    }

    /**
     *
     * @param amount
     * @return addItemModel
     */
    private String getAddItemModel(int amount) {
        // Same steps as getOneFlavorModel without the topping extra, so extras is either [EQ] or
        // empty.
        ProductModel model = new ProductModel();
        SettingsModel settingsModel = new SettingsModel();

        model.type = getIntent().getStringExtra("pizzaType");
        model.amount = amount;
        model.code = getItemCode();

        settingsModel.products = new ArrayList<>();
        settingsModel.products.add(halfPizzaCode);

        settingsModel.extras = new ArrayList<>();
        if(extraQuesoSwitch.isChecked()){
            settingsModel.extras.add("EQ");
        }

        settingsModel.removes = new ArrayList<>();
        HashMap<Integer, String> itemsRemoved = null;
        // As in getOneFlavorModel, removals are taken only while the removal section shows.
        if(removeIngredientsContainer.getVisibility() == View.VISIBLE && ingredientsAdapter != null){
            itemsRemoved = ingredientsAdapter.getItemsRemoved();
        }
        if(itemsRemoved != null){
            for (Map.Entry<Integer, String> entry : itemsRemoved.entrySet()) {
                settingsModel.removes.add(entry.getValue().toString());
            }
        }
        model.settings = settingsModel;
        return gson.toJson(model);
    }

    /**
     * gets the code from the list.
     * @return current code
     */
    private String getItemCode() {
        // Reads 'code' from the selected crust entry the same way getTopping reads 'topping', with
        // an empty string on failure.
        String currentSpinerObject =spinnerMasses.getSelectedItem().toString();
        String code;
        try {
            JSONObject jsonObject = new JSONObject(currentSpinerObject);
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = "";
        }
        return code;
    }

    /**
     *
     * @return final amount of items
     */
    private int getFinalAmount() {
        String quantity = editTextItemQuantity.getText().toString();
        // Whitespace-only text counts as blank and gives 0; any other text is parsed as it stands,
        // without trimming.
        if (quantity.trim().isEmpty()) {
            return 0;
        }
        return Integer.parseInt(quantity);
    }

    /**
     * sends addItem request
     * @param model
     * @param apiUrl
     * @param token
     */
    private void sendAddItemRequest(String model, String apiUrl, String token) {
        // Any exception thrown while building or sending dismisses the dialog and shows a generic
        // toast, so the screen is not left blocked behind it.
        try {
            PostRequest request = new PostRequest(context, model, addItemCallbackManager);
            request.sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    private void addItem() {
        // Blank text becomes 1, anything else is parsed and incremented, e.g. 3 becomes 4; each
        // setText fires the text watcher, which updates the total.
        String quantityString = editTextItemQuantity.getText().toString();
        if(quantityString == null){
            editTextItemQuantity.setText("1");
        }else{
            if (quantityString.isEmpty())
                editTextItemQuantity.setText("1");
            else{
                int currentQuantity = Integer.parseInt(quantityString);
                editTextItemQuantity.setText("" + (currentQuantity + 1));
            }
        }
    }

    private void subtractItem() {
        // Decrements down to 0 and no further, e.g. 1 becomes 0 and 0 stays 0; blank text is left
        // unchanged.
        String quantityString = editTextItemQuantity.getText().toString();
        if(quantityString != null){
            if (!quantityString.isEmpty()) {
                int currentQuantity = Integer.parseInt(quantityString);
                if (currentQuantity > 0)
                    editTextItemQuantity.setText("" + (currentQuantity - 1));
            }
        }
    }

    private void changeFont() {
        // The font is loaded from the app's assets and applied to the title only.
        Typeface customFont = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        activityTitle.setTypeface(customFont);
    }

    private void addSwitchListener() {
        mitadMitad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On: shows both specialty sections, hides the removal section and copies the
                // current half code. Off: hides them and clears the code; the removal section
                // returns only if the crust has toppings.
                if (isChecked) {
                    mitadMitadEnable();
                    setHalfPizzaCode();
                }else{
                    mitadMitadDisable();
                    halfPizzaCode = null;
                }

            }
        });
    }

    private void loadAnimations() {
        AnimationUtils.loadAnimation(this, R.anim.fade_in);
        AnimationUtils.loadAnimation(this, R.anim.fade_out);
    }

    private void setHalfPizzaCode() {
        // Needed because switching on does not produce a new half selection event; with no item
        // selected, or text that fails to parse, halfPizzaCode keeps its previous value.
        Object object = secondHalfSpinner.getSelectedItem();
        if (object != null) {
            try {
                halfPizzaCode = new JSONObject(object.toString()).getString("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void mitadMitadEnable() {
        primeraEspecialidad.setVisibility(View.VISIBLE);
        segundaEspecialidad.setVisibility(View.VISIBLE);
        // GONE also makes the removal section fail the VISIBLE check in the model builders, so no
        // removals are sent for a half-and-half pizza.
        removeIngredientsContainer.setVisibility(View.GONE);
    }

    private void mitadMitadDisable() {
        primeraEspecialidad.setVisibility(View.GONE);
        segundaEspecialidad.setVisibility(View.GONE);
        // A crust without toppings keeps the section hidden.
        removeIngredientsContainer.setVisibility(toppingsJsonArray == null || toppingsJsonArray.length() == 0
                ? View.INVISIBLE : View.VISIBLE);
    }

    private void getPizzaObject() {
        // The 'pizzaObject' extra is a JSON string whose 'sizes' array drives the size spinner;
        // fields not yet assigned when an exception is thrown stay null.
        String pizzaObject = getIntent().getStringExtra("pizzaObject");
        try {
            currentPizzaObject = new JSONObject(pizzaObject);
            pizzaSizeJsonArray = currentPizzaObject.getJSONArray("sizes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPizzaSizes() {
        // Collects each size's 'name' into listPizzaSize in array order; an entry without one is
        // skipped after its stack trace is printed.
        for (int i = 0; i < pizzaSizeJsonArray.length(); i++){
            try {
                JSONObject jsonObject = pizzaSizeJsonArray.getJSONObject(i);
                listPizzaSize.add(jsonObject.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void addChangeTextListener() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps quantity and the total in step with every edit. A blank field gives
                // quantity 0.
                if (editable.toString().trim().isEmpty()){
                    quantity = 0;
                    priceLabel.setText(textLabel + numberFormat.format(price * quantity));
                } else{
                    // e.g. price 85.5 and text 2 give TOTAL: Q.171.00.
                    quantity = Integer.parseInt(editable.toString());
                    priceLabel.setText(textLabel + numberFormat.format(price * quantity));
                }
            }
        };
        editTextItemQuantity.addTextChangedListener(textWatcher);
    }

    private void prepareListView() {
        // A new adapter is built over the current toppings array on each call, replacing the
        // earlier one, so only the latest crust's removals are read.
        ingredientsAdapter = new RemoveIngredientsAdapter(context, toppingsJsonArray);
        removeIngredientsList.setAdapter(ingredientsAdapter);
        // Expanded mode lets the list take the height of all its rows inside the scrolling page.
        removeIngredientsList.setExpanded(true);
        ingredientsAdapter.notifyDataSetChanged();
    }

    /**
     * Prepare the spinner to show the pizzas sizes
     */
    private void prepareSpinner() {
        // Three chained listeners: a size selection replaces the crust adapter, which leads to a
        // crust selection; a crust selection sets price, halves and toppings; a half selection
        // sets the second specialty.
        SpinnerPizzaSizeAdapter adapter = new SpinnerPizzaSizeAdapter(context, pizzaSizeJsonArray);
        spinnerPizzaSize.setAdapter(adapter);
        spinnerPizzaSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The size adapter is built over the same array, so position indexes
                    // pizzaSizeJsonArray directly.
                    massesJsonArray = pizzaSizeJsonArray.getJSONObject(position).getJSONArray("masses");
                    massAdapter = new SpinnerPizzaSizeAdapter(context, massesJsonArray);
                    spinnerMasses.setAdapter(massAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerMasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getHalfJsonArray also stores the array in halfJsonArray, which hideHalfHalf
                    // hands to the half adapter, so this call must come first.
                    JSONArray halfArray = getHalfJsonArray(position);
                    // If hideHalfHalf unchecks the switch, mitadMitadDisable runs against the
                    // previous crust's toppings; the visibility set further down replaces that
                    // result.
                    hideHalfHalf(halfArray);
                    // A crust without a numeric 'price' throws here, skipping the total and the
                    // toppings for this selection.
                    price = massesJsonArray.getJSONObject(position).getDouble("price");
                    // Mirrors the text watcher so the total follows a new price without an edit,
                    // e.g. price 60 with quantity 3 shows TOTAL: Q.180.00.
                    if (editTextItemQuantity.getText().toString().trim().isEmpty()){
                        quantity = 0;
                        double finalPrice = (price * quantity);
                        priceLabel.setText(textLabel + numberFormat.format(finalPrice));
                    }else{
                        quantity = Integer.parseInt(editTextItemQuantity.getText().toString());
                        double finalPrice = (price * quantity);
                        priceLabel.setText(textLabel + numberFormat.format(finalPrice));
                    }
                    // The toppings list is rebuilt for every crust picked, whatever the quantity.
                    massesJsonObject = massesJsonArray.getJSONObject(position);
                    toppingsJsonArray = getToppingsArray();
                    if(toppingsJsonArray == null){
                        // INVISIBLE keeps the section's space in the layout; like GONE, it fails
                        // the VISIBLE check, so no removals are sent.
                        removeIngredientsContainer.setVisibility(View.INVISIBLE);
                    } else if(toppingsJsonArray.length() == 0) {
                        removeIngredientsContainer.setVisibility(View.INVISIBLE);
                    } else {
                        prepareListView();
                        // Shown again after a crust without toppings, unless half-and-half hides it.
                        removeIngredientsContainer.setVisibility(mitadMitad.isChecked() ? View.GONE : View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        secondHalfSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are parsed from their text, so each half entry must carry
                // 'descriptionShort' and 'code'; halfPizzaCode is set here whether or not the
                // switch is on.
                Object object = halfAdapter.getItem(position);
                if (object != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(object.toString());
                        secondSpecialityLabel.setText(jsonObject.getString("descriptionShort"));
                        halfPizzaCode = jsonObject.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private JSONArray getToppingsArray() {
        JSONArray jsonArray;
        try {
            // Reads from massesJsonObject, so that field must already hold the selected crust; a
            // missing key gives null.
            jsonArray = massesJsonObject.getJSONArray("toppings");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray = null;
        }
        return jsonArray;
    }

    private void hideHalfHalf(JSONArray halfArray) {
        // A null or empty array hides the switch and turns half-and-half off. It is shown only
        // when the crust offers at least one half.
        if(halfArray == null){
            switchContainer.setVisibility(View.GONE);
            mitadMitad.setChecked(false);
        } else if(halfArray.length() == 0){
            switchContainer.setVisibility(View.GONE);
            mitadMitad.setChecked(false);
        } else{
            switchContainer.setVisibility(View.VISIBLE);
            // Uses halfJsonArray, the same array getHalfJsonArray just returned as halfArray;
            // setting the adapter leads to a half selection that fills halfPizzaCode.
            halfAdapter = new SpinnerPizzaSizeAdapter(context, halfJsonArray);
            secondHalfSpinner.setAdapter(halfAdapter);
        }
    }

    private JSONArray getHalfJsonArray(int position) {
        try {
            // Stores the 'halfs' array of the crust at this position in halfJsonArray as well as
            // returning it; a missing key sets both to null.
            halfJsonArray = massesJsonArray.getJSONObject(position).getJSONArray("halfs");
        } catch (JSONException e) {
            e.printStackTrace();
            halfJsonArray = null;
        }
        return halfJsonArray;
    }

}
