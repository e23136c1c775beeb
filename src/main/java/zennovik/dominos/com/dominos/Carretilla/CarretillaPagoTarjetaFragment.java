/*
 * Runs the card-payment step of the cart: it shows the stored order total, fills month, year and
 * address spinners, and checks the card form when Pay is tapped. onCreateView wires everything in
 * a fixed order, because later steps read fields and lists that earlier steps create. A tap first
 * checks the restaurant schedule, then the text fields, then the spinners and the filtered address
 * list. Only after all of these pass does it serialize a payment model with Gson and hand it, with
 * the address description and total, to the order-confirmation dialog.
 */
package zennovik.dominos.com.dominos.Carretilla;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.AddressSpinerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogAceptarPedido;
import zennovik.dominos.com.dominos.Models.CreditCardModel;
import zennovik.dominos.com.dominos.Models.ProcessOrderModel;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarretillaPagoTarjetaFragment extends Fragment {
    private Activity context;

	private Button btnPay;
	private Spinner addressSpinner, spinnerMonth, spinnerYear;
	private EditText creditCardName, creditCardNumber, cvv;
	
	private EditTextValidationCollection editTextValidations;
	private TextView totalLabel;

	private ArrayList<String> monthList, yearList;
	private ArrayList<EditText> form;
	private ToastErrors toast;
	private AddressSpinerAdapter spinnerAdapter;
	
	/**
	 * addressArray holds every stored address; filteredAddress keeps only those whose status is
	 * "ok", and it stays null when none qualify, which isAllDataPresent checks before paying.
	 */
	private JSONArray addressArray, filteredAddress;
	/**
	 * orderTotal is set by setTotalLabel, while finalAddress and addressDescription are filled
	 * only by getAddressId while prepareModel runs.
	 */
	private String orderTotal, finalAddress, addressDescription;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carretilla_pago_tarjeta, container, false);
			// instantiating must come first because every later step uses the views and lists it
			// creates, and the month and year lists are filled before prepareSpinners wraps them
			// in adapters.
			instantiating(view);
			setTotalLabel();
			createForm();
			initMonthData();
			initYearData();
			prepareSpinners();
			addClicks();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onCreateView, so context is already set when instantiating builds
		// ToastErrors and prepareSpinners reads shared preferences.
		this.context = (Activity) context;
	}

	public static CarretillaPagoTarjetaFragment newInstance() {
		CarretillaPagoTarjetaFragment fragment = new CarretillaPagoTarjetaFragment();
		Bundle args = new Bundle();
		return fragment;
	}
	
	private void instantiating(View view) {
		btnPay = (Button) view.findViewById(R.id.btnPay);
		addressSpinner = (Spinner) view.findViewById(R.id.addressSpinner);
		spinnerMonth = (Spinner) view.findViewById(R.id.spinnerMonth);
		spinnerYear = (Spinner) view.findViewById(R.id.spinnerYear);
		
		creditCardName = (EditText) view.findViewById(R.id.creditCardName);
		creditCardNumber = (EditText) view.findViewById(R.id.creditCardNumber);
		cvv = (EditText) view.findViewById(R.id.cvv);
		editTextValidations = new EditTextValidationCollection();
		
		totalLabel = (TextView) view.findViewById(R.id.totalLabel);
		monthList = new ArrayList<>();
		yearList = new ArrayList<>();
		form = new ArrayList<>();
		toast = new ToastErrors(context);
	}

	private void addClicks() {
		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The schedule is checked on each tap rather than at load, so a screen left open
				// past closing time shows the stored closing message instead of validating.
				boolean isRestaurantOpen = new Schedule(context).isScheduleOpen();
				if(!isRestaurantOpen) {
					String scheduleCloseMessage = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
					toast.createToast(scheduleCloseMessage);
				} else {
					isAllDataPresent();
				}
			}
		});
	}

	private void prepareSpinners() {
		String address = new SharedPreferencesTools(context).getAddress();
		addressArray = new JsonParser().getArrayFromString(address);
		
		ArrayAdapter<String> monthAdapter, yearAdapter;
		monthAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.spinnerText, monthList);
		spinnerMonth.setAdapter(monthAdapter);
		yearAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.spinnerText, yearList);
		spinnerYear.setAdapter(yearAdapter);
		
		if(addressArray.length() != 0) {
			ArrayList<Object> list = new ArrayList<>();
			
			addressArray = new JsonParser().getArrayFromString(address);
			if(addressArray.length() != 0) {
				// Each stored address is kept only when its status is "ok"; if none pass, no
				// adapter is set and filteredAddress stays null.
				for(int i = 0; i < addressArray.length(); i++) {
					String status = getAddressStatus(i);
				
					if(isValidAddress(status)) {
						try {
							list.add(addressArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(list.size() != 0) {
					filteredAddress = new JSONArray(list);
					spinnerAdapter = new AddressSpinerAdapter(context, filteredAddress);
					addressSpinner.setAdapter(spinnerAdapter);
				}
			}
		}
	}
	
	private void setTotalLabel() {
		String currentOrder = new SharedPreferencesTools(context).getCurrentOrder();
		try {
			JSONObject orderObject = new JSONObject(currentOrder).getJSONObject("order");
			orderTotal = "Total: Q." + orderObject.getString("total");
			totalLabel.setText(orderTotal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isValidAddress(String status) {
		// The match ignores case, so "OK" also passes, while the empty string that
		// getAddressStatus returns after a failed lookup never does.
		return status.toLowerCase().equals("ok");
	}
	
	private String getAddressStatus(int position) {
		String status = "";
		
		try {
			status = addressArray.getJSONObject(position).getString("status");
		} catch (JSONException e) {
			// A missing or unreadable entry leaves status as "", which isValidAddress then
			// rejects.
			e.printStackTrace();
		}
		
		return status;
	}
	
	private void createForm() {
		form.add(creditCardName);
		form.add(creditCardNumber);
		form.add(cvv);
	}
	
	private void initMonthData() {
		monthList.add("Mes");
		monthList.add("Enero");
		monthList.add("Febrero");
		monthList.add("Marzo");
		monthList.add("Abril");
		monthList.add("Mayo");
		monthList.add("Junio");
		monthList.add("Julio");
		monthList.add("Agosto");
		monthList.add("Septiembre");
		monthList.add("Octubre");
		monthList.add("Noviembre");
		monthList.add("Diciembre");
	}
	
	private void initYearData() {
		int initYear = Calendar.getInstance().get(Calendar.YEAR);
		// Index 0 is a placeholder, followed by ten years from the current one.
		yearList.add("Año");
		
		for(int i = 0; i < 10; i++) {
			yearList.add(initYear + i + "");
		}
	}
	
	private boolean isFormFilled() {
		// The result depends only on checkFormEmptiness; the loop below marks every empty field on
		// its own, so the user sees an error on all blank fields at once, not just the first.
		boolean isFormEmpty = editTextValidations.checkFormEmptiness(form);
		
		for(int i = 0; i < form.size(); i++) {
			EditText editText = form.get(i);

			if (editTextValidations.checkEditTextEmptiness(editText)) {
				form.get(i).setError("Campo obligatorio.");
			}
		}
		
		if(isFormEmpty) {
			toast.createToast("Recuerda ingresar todos tus datos.");
		}
		
		return !isFormEmpty;
	}
	
	private boolean isSpinnerDataPresent() {
		String selectedMonth = spinnerMonth.getSelectedItem().toString();
		boolean isPresent = false;
		
		// Index 0 of each list is a placeholder, so an untouched spinner still returns it and is
		// rejected here; the year is checked only once the month passes.
		if(selectedMonth.toLowerCase().equals("mes")) {
			toast.createToast("Debes seleccionar un mes.");
		} else {
			String selectedYear = spinnerYear.getSelectedItem().toString();
			
			if(selectedYear.toLowerCase().equals("año")) {
				toast.createToast("Debes seleccionar un año.");
			} else {
				isPresent = true;
			}
		}

		return isPresent;
	}
	
	private String prepareModel() {
		ProcessOrderModel model = new ProcessOrderModel();
		CreditCardModel creditCardModel = new CreditCardModel();
		model.type = 2;
		// getAddressId also stores the selected address's name and description in fields as a side
		// effect.
		model.addressId = getAddressId();

		creditCardModel.name = creditCardName.getText().toString();
		creditCardModel.number = creditCardNumber.getText().toString();
		creditCardModel.expire = getCreditCardExpireDate();
		creditCardModel.verify = cvv.getText().toString();
		
		model.creditCard = creditCardModel;
		return new Gson().toJson(model);
	}
	
	private String getCreditCardExpireDate() {
		// Position 0 is the "Mes" placeholder, so the position is the month number
		String month = spinnerMonth.getSelectedItemPosition() + "";
		String year = spinnerYear.getSelectedItem().toString();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/yyyy");
		String finalDate = "";
		String expiredDate;
		
		expiredDate = month + "/" + year;
		
		try {
			// The spinner position and year are joined and normalized: position 3 with year Y
			// gives "3/Y", which parses and formats back as "03/Y"; if parsing fails the method
			// returns "".
			Date date = simpleDateFormat.parse(expiredDate);
			finalDate = simpleDateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}
	
	private int getAddressId() {
		int id = 0;
		// The selected item's string form is parsed as a JSON object with name, address and id; if
		// any key is missing, id stays 0 and the later fields keep their old values.
		String selectedAddress = addressSpinner.getSelectedItem().toString();
		
		try {
			JSONObject jsonObject = new JSONObject(selectedAddress);
			finalAddress = jsonObject.getString("name");
			addressDescription = jsonObject.getString("address");
			id = jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return id;
	}

	private void isAllDataPresent() {
		// With && the spinner check and its toast run only when the text fields are all filled, so
		// at most one toast shows per tap.
		boolean isDataPresent = isFormFilled() && isSpinnerDataPresent();
		
		if(isDataPresent) {
			if(filteredAddress == null || filteredAddress.length() == 0) {
				toast.createToast("No hay direcciones asociadas a tu número telefónico.");
			} else {
				// prepareModel must run before the dialog is built, because it sets
				// addressDescription through getAddressId.
				String model = prepareModel();
				new DialogAceptarPedido(context, model, addressDescription, orderTotal, true);
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// form is null until onCreateView has run, so this guard covers visibility changes that
		// arrive before the view exists; hiding the page clears any field errors.
		if(form != null) {
			if(!isVisibleToUser) {
				for(int i = 0; i < form.size(); i++) {
					form.get(i).setError(null);
				}
			}
		}
	}
}
