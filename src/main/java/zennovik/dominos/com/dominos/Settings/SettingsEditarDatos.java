/*
 * Shows the stored profile (name, phone, gender, birth date, photo) in an editable form and sends
 * changes in a PUT request. onCreate fills the form from SharedPreferences through getUserInfo and
 * setUserInfo. A photo is picked through the storage permission check, the system picker and
 * onActivityResult, which keeps a Base64 copy for the request. prepareRequest copies only filled
 * fields into an UpdateUserModel, converting the birth date from dd-MM-yyyy to yyyy-MM-dd.
 * responseReceived saves the new token, passes the response to SharedPreferencesCreator and
 * reloads the form from preferences.
 */
package zennovik.dominos.com.dominos.Settings;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderSettings;
import zennovik.dominos.com.dominos.Models.UpdateUserModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.ImageTools;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsEditarDatos extends Activity implements CustomCallbackManager {

    // UI Components
    private EditText editTextName, editTextBirthDate, phone;
    /**
     * Positions 0, 1 and 2 are read as no gender, F and M in setUserInfo and prepareRequest.
     */
    private Spinner genderSpinner;
    private Button btnConfirm;
    private TextInputLayout dateLabel;
    private CircularImageView profileImage;
    /**
     * Tapping this view opens the birth date picker built in setBirthDate.
     */
    private View blankView;

    //Validation Objects;
    private EditTextValidationCollection validations;

    //Alert Components
    private ToastErrors toast;

    //Datepicker
    private DatePickerDialog datePicker;
    /**
     * Pattern dd-MM-yyyy, shared by the date picker's output and setDateFormat's parse so the two
     * agree.
     */
    private SimpleDateFormat dateFormat;

    //Shared Prefs
    private SharedPreferences userInfo;

    //Gson Objects
    private Gson gson;

    //Progress Dialog
    private ProgressDialog progressDialog;

    //Profile image stuff
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Stays null until a photo is picked; prepareRequest adds a photo to the model only when it is
     * set.
     */
    private String imageBase64;
    /**
     * Request code that ties the picker result in onActivityResult back to pickPhoto.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * File path of the saved scaled image; imageToBase64 reads the photo from this path.
     */
    private String realImageUri;

    //User Information
    private String userName,imageUrl,token,userGender,userPhone, birthDate;

    //Image Processing Tools;
    private ImageTools imageTools;

    //Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication)getApplication()).startTracking();
        // setGenderSpinner runs before setUserInfo because setSelection needs the adapter;
        // getUserInfo runs before setUserInfo, which shows what it loads, and also sets the token
        // prepareRequest needs.
        setContentView(R.layout.settings_editar_datos);
        addHeader();
        instantiating();
        setGenderSpinner();
        setBirthDate();
        addClicks();
        getUserInfo();
        setUserInfo();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Bitmap scaledImage;
        Uri cameraImageUri;
        Uri imageUri;
        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK) {
                    imageUri = imageReturnedIntent.getData();
                    try {
                        // Opening and closing a stream checks that the picked URI can be read; on
                        // IOException only the generic toast is shown, and the previous image and
                        // imageBase64 stay as they were.
                        getContentResolver().openInputStream(imageUri).close();
                        // The scaled bitmap is saved via getImageUri and resolved to a file path,
                        // and the Base64 is built from that saved copy, so the upload is the
                        // scaled image.
                        scaledImage = ImageTools.scaleImage(this,imageUri);
                        cameraImageUri = imageTools.getImageUri(this,scaledImage);
                        realImageUri = imageTools.getRealPathFromURI(cameraImageUri);
                        profileImage.setImageBitmap(scaledImage);
                        imageBase64 = imageTools.imageToBase64(realImageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        toast.createToast("Algo salió mal, inténtalo más tarde");
                    }
                }
                break;
            default:
                break;
        }
    }


    //Initialization Methods

    private void addHeader() {
        String title = "Edita tus datos de cuenta";
        new HeaderSettings(this, title);
    }

    private void instantiating() {
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextBirthDate = (EditText) findViewById(R.id.editTextBirthDate);
        phone = (EditText) findViewById(R.id.phone);
        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        userInfo = getSharedPreferences(StringCollection.PREFERENCES, MODE_PRIVATE);
        blankView = findViewById(R.id.blankView);
        profileImage = (CircularImageView) findViewById(R.id.profileImage);
        imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader is initialized with the default configuration before setUserInfo
        // displays the photo URL.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        // Disk cache only; the profile placeholder shows while loading and when the URL is empty
        // or the load fails.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.profileimage)
                .showImageOnFail(R.drawable.profileimage).showImageOnLoading(R.drawable.profileimage).build();
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        gson = new Gson();
        validations = new EditTextValidationCollection();
        toast = new ToastErrors(this);
        progressDialog = new ProgressDialog(this);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        imageTools = new ImageTools(this);
    }

    private void addClicks() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareRequest();
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, isStoragePermissionGranted requests it and
                // onRequestPermissionsResult opens the picker if it is granted.
                if (isStoragePermissionGranted()) {
                    pickPhoto();
                } else {
                    toast.createToast("No se tiene permiso para seleccionar imagen.");
                }
            }
        });

        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
    }

    private void setBirthDate() {
        Calendar calendar = Calendar.getInstance();
        // The dialog starts on today's date. The listener's month is zero-based, as Calendar.set
        // expects: year 1990, month 4, day 7 is written as 07-05-1990.
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year,monthOfYear,dayOfMonth);
                editTextBirthDate.setText(dateFormat.format(newDate.getTime()));
            }
        },calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void pickPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The result comes back in onActivityResult under SELECT_PHOTO.
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    private void setGenderSpinner() {
        // The order of the genders array must match the positions used for F (1) and M (2).
        List<String> genders = Arrays.asList(getResources().getStringArray(R.array.genders));
        CustomArrayAdapter arrayAdapter = new CustomArrayAdapter(this, R.layout.settings_layout_gender_spinner_item, genders);
        genderSpinner.setAdapter(arrayAdapter);
    }

    private void getUserInfo() {
        // Name and phone default to empty strings and the rest to null, which setUserInfo treats
        // as nothing stored.
        userName = userInfo.getString("name","");
        userPhone = userInfo.getString("userPhoneNumber","");
        userGender = userInfo.getString("gender",null);
        imageUrl = userInfo.getString("photoUrl",null);
        token = userInfo.getString("token",null);
        birthDate = userInfo.getString("birthdate",null);
        // 0000-00-00 marks a missing birth date and becomes empty. Any other stored value is
        // converted from yyyy-MM-dd to dd-MM-yyyy, e.g. 1990-05-07 to 07-05-1990; a value that
        // cannot be parsed also becomes empty.
        String noBirthDate = "0000-00-00";
        if (noBirthDate.equals(birthDate)) {
            birthDate = "";
        } else if (birthDate != null) {
            birthDate = setSpanishDateFormat(birthDate);
        }
    }

    private void setUserInfo() {
        editTextName.setText(userName);
        phone.setText(userPhone);
        // A gender other than null, F or M leaves the spinner selection unchanged.
        if (userGender == null) {
                genderSpinner.setSelection(0);
        } else if (userGender.equals("F")) {
            genderSpinner.setSelection(1);
        } else if (userGender.equals("M")) {
            genderSpinner.setSelection(2);
        } if (birthDate != null && !birthDate.isEmpty()) {
            editTextBirthDate.setText(birthDate);
        } if (imageUrl != null) {
            ImageLoader.getInstance().displayImage(imageUrl, profileImage, options);
        }
    }


    //Validations and Request Methods

    private void prepareRequest() {
        UpdateUserModel model = new UpdateUserModel();
        String url = StringCollection.Urls.UPDATE_USER_API;
        // The token comes from getUserInfo; without it nothing is sent.
        if (token == null) {
            toast.createToast("Algo salió mal, inténtalo más tarde");
        } else if (!InternetConnection.isConnected(this)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            // Empty fields stay null in the model, and a default Gson omits null fields, so only
            // filled values reach the server.
            if (!validations.checkEditTextEmptiness(editTextName)) {
                model.name = editTextName.getText().toString();
            }
            // Position 1 maps to F here and position 2 to M further down; position 0 leaves gender
            // unset.
            if (genderSpinner.getSelectedItemPosition()==1) {
                model.gender = "F";
            }
            if (!validations.checkEditTextEmptiness(phone)) {
                String ph = phone.getText().toString();
                // A filled phone must be exactly 8 characters, so a 7-character entry shows the
                // invalid-phone toast and the method returns before the dialog or the request. An
                // empty field resends the stored phone.
                if (ph.length() != 8) {
                    toast.createToast("Teléfono inválido.");
                    return;
                } else {
                    model.phone = ph;
                }
            } else {
                model.phone = userPhone;
            }
            if (genderSpinner.getSelectedItemPosition()==2) {
                model.gender = "M";
            }
            if (imageBase64 != null) {
                // Both caches are cleared so that later displays of the profile URL load the new
                // photo instead of a cached one.
                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();
                model.photo = imageBase64;
            }
            if (!validations.checkEditTextEmptiness(editTextBirthDate)) {
                // setDateFormat turns 07-05-1990 into 1990-05-07. On a parse failure it shows a
                // toast and returns null; a date failing isValidDate is also left out. In both
                // cases the request still goes without a birth date.
                String birthDate = setDateFormat();
                if (birthDate != null) {
                    if (validations.isValidDate(birthDate)) {
                        model.birthdate = birthDate;
                    }
                }
            }
            String body = gson.toJson(model);
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendRequest(body, url);
        }
    }

    private String setSpanishDateFormat(String date) {
        String finalDate;
        DateFormat originalDate = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat finalFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date parsedDate = originalDate.parse(date);
            finalDate = finalFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            finalDate = "";
        }
        return finalDate;
    }

    private String setDateFormat() {
        String finalDate;
        DateFormat finalFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate;
        try {
            // Parses with the shared dd-MM-yyyy dateFormat, the same pattern the date picker
            // writes.
            parsedDate = dateFormat.parse(editTextBirthDate.getText().toString());
            finalDate = finalFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            toast.createToast("El formato de fecha no es válido.");
            finalDate = null;
        }
        return finalDate;
    }

    private void sendRequest(String body, String url) {
        try{
            // This activity is the callback, so the reply lands in responseReceived; an exception
            // while sending only shows a toast.
            new PutRequest(this,body,this).sendRequest(url,token);
        } catch (Exception e) {
            e.printStackTrace();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    @Override
    public void responseReceived(boolean requestSuccessful, String response) {
        progressDialog.dismiss();
        // No success and no body is read as a network problem, success updates the session, and
        // any other failure is shown through ErrorParser.
        if (!requestSuccessful && response == null) {
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else {
            if (requestSuccessful) {
                JsonParser parser = new JsonParser();
                String newToken = parser.getToken(response);
                // The new token replaces the stored one before the response goes to
                // SharedPreferencesCreator. getUserInfo then re-reads preferences, so the form and
                // the token field show the saved values.
                new SharedPreferencesCreator(this).tokenCreator(newToken);
                toast.createToast("Tus datos han sido actualizados.");
                new SharedPreferencesCreator(this,response,false);
                getUserInfo();
                setUserInfo();
            } else {
                new ErrorParser(this, response).showErrorWhitToast();
            }
        }
    }


    //Android Version Permission Handling

    public  boolean isStoragePermissionGranted() {
        // Below API 23 permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                toast.createToast("No se tiene permiso para seleccionar imagen.");
                // Requests the permission with code 1 and returns false; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first result belongs to the one permission asked for in isStoragePermissionGranted;
        // when it is granted the picker opens at once, continuing the user's tap on the image.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhoto();
        }
    }


    /**
     * Spinner adapter whose closed view and drop-down rows both come from getCustomView, so they
     * look the same.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {
        private List<String> objects;
        private Context context;

        public CustomArrayAdapter(Context context, int resourceId, List<String> objects) {
            super(context, resourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new spinner_item row on each call and sets its label to the gender string at
         * that position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.spinnerText);
            label.setText(objects.get(position));
            return row;
        }
    }

}
