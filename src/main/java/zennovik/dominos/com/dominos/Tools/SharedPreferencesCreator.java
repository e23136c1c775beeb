/*
 * Writes user, session and app-parameter data into shared preferences. The three-argument
 * constructor stores a login response at once, either as raw text in the temporary file or as raw
 * text plus individual user fields in the main file. The single-argument constructor serves the
 * setter methods, each of which opens the main file, writes its key or keys and commits. The
 * editor field carries pending edits from createGeneralPreferences to createIndividualData, so
 * those two must run in that order.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesCreator {

    private Activity context;
    private String response;
    /**
     * Reassigned by every method that writes to the main preferences; between
     * createGeneralPreferences and createIndividualData it holds the edits that are not yet
     * committed.
     */
    private SharedPreferences.Editor editor;

    /**
     * When temporal is true, the raw response is kept apart in the temporary preferences and the
     * main user data is not touched.
     */
    public SharedPreferencesCreator(Activity context, String response, boolean temporal) {
        this.context = context;
        this.response = response;
        if(temporal == true) {
            createFacebookTemporalPreference();
        }
        else {
            createGeneralPreferences();
            createIndividualData();
        }
    }

    public SharedPreferencesCreator(Activity context) {
        this.context = context;
    }

    /**
     * Uses the TEMP_PREFERENCES file and the TEMP_USER_INFO key, so this data stays out of the
     * main preferences file.
     */
    private void createFacebookTemporalPreference() {
        SharedPreferences fbTemporalPrefs;
        SharedPreferences.Editor fbTemporalEditor;

        fbTemporalPrefs = context.getSharedPreferences(StringCollection.TEMP_PREFERENCES, Context.MODE_PRIVATE);
        fbTemporalEditor = fbTemporalPrefs.edit();
        fbTemporalEditor.putString(StringCollection.TEMP_USER_INFO, response);
        // commit writes synchronously, unlike apply, so the value is stored before the constructor
        // returns.
        fbTemporalEditor.commit();
    }

    private void createGeneralPreferences() {
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        // This edit is not committed here; createIndividualData commits it together with the
        // parsed fields.
        editor.putString(StringCollection.USER_INFO, response);
    }

    /**
     * Copies fields from response.user, response.user.level and the top-level token under flat
     * keys. Some keys are renamed: phone becomes userPhoneNumber, image becomes imgLevelUrl and
     * share becomes urlToShare.
     */
    private void createIndividualData() {
        try {
            JSONObject myResponse = new JSONObject(response);
            JSONObject user = myResponse.getJSONObject("user");
            JSONObject level = user.getJSONObject("level");

            // Keys are put in the order they are read, so a key missing partway through leaves
            // only the earlier ones in the editor.
            String myAddressArray = user.getJSONArray("address").toString();
            editor.putString("address",myAddressArray);
            String myName=user.getString("name");
            editor.putString("name",myName);

            String birthdate=user.getString("birthdate");
            editor.putString("birthdate",birthdate);
            String fbId=user.getString("fbId");
            editor.putString("fbId",fbId);
            String phone=user.getString("phone");
            editor.putString("userPhoneNumber",phone);
            String email=user.getString("email");
            editor.putString("email",email);
            String gender=user.getString("gender");
            editor.putString("gender",gender);
            String photoUrl=user.getString("photoUrl");
            editor.putString("photoUrl",photoUrl);
            String levelName=level.getString("name");
            editor.putString("levelName",levelName);
            String levelNumber=level.getString("level");
            editor.putString("levelNumber",levelNumber);
            String levelImage=level.getString("image");
            editor.putString("imgLevelUrl",levelImage);
            String levelShare=level.getString("share");
            editor.putString("urlToShare",levelShare);
            Boolean passwordEmpty=user.getBoolean("passwordEmpty");
            editor.putBoolean("passwordEmpty",passwordEmpty);
            String token=myResponse.getString("token");
            editor.putString("token",token);

            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
            // Still commits, so the raw USER_INFO and every field read before the failing key are
            // kept while the rest are not. A toast then reports the failure.
            editor.commit();
            new ToastErrors(context).createToast("Algo sali\u00f3 mal, int\u00e9ntalo m\u00e1s tarde");
        }
    }

    /**
     * Stores the app-parameters response: the 2x1 promo flags, the credit-card option, the FAQ and
     * terms URLs, the schedule hours and closed message, and the order amount limits. termsUrl,
     * scheduleOpen and scheduleClose are the key names the terms screen and Schedule look up.
     */
    public void setParametersPreferences(String mssg) {
        try{
            SharedPreferences prefs;
            prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
            // The editor is assigned before parsing, so the catch block can commit it even when
            // mssg is not valid JSON.
            editor = prefs.edit();

            JSONObject msjObj=new JSONObject(mssg);

            Boolean today2x1=msjObj.getBoolean("today2x1");
            editor.putBoolean("today2x1",today2x1);
            editor.putBoolean("acceptCreditCard",msjObj.getBoolean("acceptCreditCard"));
            editor.putString("faqUrl",msjObj.getString("faqUrl"));
            editor.putString("termsUrl",msjObj.getString("termsUrl"));
            editor.putString("scheduleOpen",msjObj.getString("scheduleOpen"));
            editor.putString("scheduleClose",msjObj.getString("scheduleClose"));
            editor.putString("scheduleCloseMessage",msjObj.getString("scheduleCloseMessage"));
            editor.putInt("orderAmountMinimum",msjObj.getInt("orderAmountMinimum"));
            editor.putInt("orderAmountMaximum",msjObj.getInt("orderAmountMaximum"));
            editor.putBoolean("today2x1Personal",msjObj.getBoolean("today2x1Personal"));
            editor.putBoolean("today2x1Mediana",msjObj.getBoolean("today2x1Mediana"));
            editor.putBoolean("today2x1Grande",msjObj.getBoolean("today2x1Grande"));
            editor.putBoolean("today2x1Dominator",msjObj.getBoolean("today2x1Dominator"));
            editor.commit();
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Commits the keys written before the first missing or mistyped field. For example, if
            // "scheduleOpen" is absent, today2x1, acceptCreditCard, faqUrl and termsUrl are saved
            // but none of the later keys.
            editor.commit();
        }
    }

    public void setPromos(String promos) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("promos",promos);
        editor.commit();
    }

    /**
     * datePromos, dateMenu and datePromoDay each hold a date string supplied by the caller and
     * stored exactly as given.
     */
    public void setDatePromos(String date) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("datePromos",date);
        editor.commit();
    }

    public void setDateMenu(String date) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("dateMenu",date);
        editor.commit();
    }

    public void setDatePromoDay(String date) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("datePromoDay",date);
        editor.commit();
    }

    public void menuCreator(String menu) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("menu",menu);
        editor.commit();
    }

    /**
     * The category name itself is the key, so each category's menu is stored separately and a
     * repeat call for the same category overwrites it.
     */
    public void categoryMenuCreator(String menu, String category) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString(category,menu);
        editor.commit();
    }

    public void tokenCreator(String token) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("token",token);
        editor.commit();
    }

    /**
     * Sets passwordEmpty, the flag that createIndividualData copies from the user object, to
     * false.
     */
    public void setPassword() {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("passwordEmpty",false);
        editor.commit();
    }

    public void fbIdCreator(String id) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("fbId",id);
        editor.commit();
    }

    public void addressCreator(String myAddressArray) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("address",myAddressArray);
        editor.commit();
    }

    public void currentOrderCreator(String currentOrder) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("currentOrder",currentOrder);
        editor.commit();
    }

    public void extraImage(String imageByProduct) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("extraImage",imageByProduct);
        editor.commit();
    }

    public void setPasswordSaved(String userPassword) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("userPasswordSaved",userPassword);
        editor.commit();
    }

    public void setUserEmail(String userEmail) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("userEmailSaved",userEmail);
        editor.commit();
    }

    public void dessertImage(String imageDessert) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("dessertImage",imageDessert);
        editor.commit();
    }

    /**
     * resumeOrderNeverShowed writes the same isShowed key with the value false.
     */
    public void resumeOrderShowed(boolean isShowed) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("isShowed",isShowed);
        editor.commit();
    }

    public void resumeOrderNeverShowed() {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("isShowed", false);
        editor.commit();
    }

    /**
     * Writes the same today2x1 key that setParametersPreferences fills from the server, so
     * whichever call runs last wins.
     */
    public void promoDayCreator(boolean promoDay) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("today2x1",promoDay);
        editor.commit();
    }
}
