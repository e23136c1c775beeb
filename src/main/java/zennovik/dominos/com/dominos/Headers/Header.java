/*
 * Sets up the shared top bar of an activity. It wires the call and orders buttons, and it shows or
 * refreshes the promo-day banner. The constructor first shows the banner from stored preferences,
 * then, at most once per calendar day while online, fetches parameters with GetRequest. The object
 * is its own callback: on success, responseReceived stores the parameters and re-evaluates the
 * banner, and on failure it clears the stored date so a later Header tries again. The stored
 * "datePromoDay" string, written and parsed with dateFormat, is the state that decides whether a
 * request is due. The subclasses build on this setup and add their own buttons.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zennovik.dominos.com.dominos.Carretilla.CarretillaResumen;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogContacto;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Header implements CustomCallbackManager {
    /**
     * The activity whose views are looked up, also used as the context for preferences, toasts and
     * requests. It is private, so subclasses keep their own reference.
     */
    private Activity context;

    private ImageView   btnLlamar;

    private RelativeLayout today;
    private RelativeLayout dosPorUno;
    private RelativeLayout ordersBtn;

    /**
     * The same pattern is used both to write and to parse the stored "datePromoDay" value, so the
     * two must stay identical.
     */
    private SimpleDateFormat dateFormat;
    Dialog dialogContacto;

    /**
     * Runs in this order: cached promo state first, so the banner appears at once, then the
     * network refresh, which may call showPromoText again when it succeeds. Subclass fields are
     * still unset while this runs.
     */
    public Header(Activity context){
        this.context = context;
        instanciarVistas();
        agregarAcciones();

        showPromoText();
        prepareRequest();
    }

    /**
     * btnLlamar and ordersBtn may be absent from the layout, since agregarAcciones checks them for
     * null. today and dosPorUno are used unchecked by showPromoText, so the layout must contain
     * them whenever the stored state says it is a promo day.
     */
    private void instanciarVistas() {
        dateFormat  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        btnLlamar   = (ImageView) context.findViewById(R.id.btnLlamar);

        today       = (RelativeLayout) context.findViewById(R.id.today);
        dosPorUno   = (RelativeLayout) context.findViewById(R.id.dosPorUno);

        ordersBtn = (RelativeLayout) context.findViewById(R.id.ordersBtn);
    }

    private void agregarAcciones() {

        if(btnLlamar != null)
            btnLlamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creating the DialogContacto is the whole action; the reference is not kept.
                    DialogContacto dialog = new DialogContacto(context);
                }
            });

        if(ordersBtn != null)
            ordersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a token, the anonymous-user invalid-token dialog is shown. With a
                    // token but the schedule closed, the stored "scheduleCloseMessage" is toasted.
                    // When the schedule is open, the cart summary opens only if a current order
                    // exists; otherwise the click does nothing.
                    String token = new SharedPreferencesTools(context).getToken();

                    if(token == null){
                        InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                        alertDialog.alertDialogBuilderAnon();
                    } else{
                        boolean scheduleOpen = new Schedule(context).isScheduleOpen();

                        if(!scheduleOpen) {
                            String scheduleCloseMessage = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
                            ToastErrors toast = new ToastErrors(context);
                            toast.createToast(scheduleCloseMessage);
                        } else {
                            SharedPreferencesTools prefs = new SharedPreferencesTools(context);
                            String currentOrder = prefs.getCurrentOrder();

                            if(currentOrder != null){
                                Intent intent = new Intent(context, CarretillaResumen.class);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });
    }

    @Override
    public void responseReceived(boolean isSuccess, String response) {

        if(!isSuccess && response == null) {
            new SharedPreferencesCreator(context).setDatePromoDay(null);
            ToastErrors toast = new ToastErrors(context);
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else if (isSuccess){
            new SharedPreferencesCreator(context).setParametersPreferences(response);
            showPromoText();
        } else {
            new SharedPreferencesCreator(context).setDatePromoDay(null);
        }
    }

    /**
     * This only ever turns the two promo views on and never hides them. A refresh that ends the
     * promo day therefore leaves them as they were until the layout is recreated.
     */
    private void showPromoText(){
        SharedPreferencesTools sharedPreferences = new SharedPreferencesTools(context);
        boolean isPromoDay = sharedPreferences.isPromoDay();

        if(isPromoDay) {
            today.setVisibility(View.VISIBLE);
            dosPorUno.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request goes out only when the device is online and lastUpdateDateExpired reports a new
     * day. That check records today's date before the request is sent, so a second Header later
     * the same day skips the request unless a failure has reset the stored date.
     */
    private void prepareRequest(){

        boolean isCon = InternetConnection.isConnected(context);

        if(isCon){
            String apiUrl = StringCollection.Urls.GET_PARAMETERS_API;
            boolean lastUpdate = lastUpdateDateExpired();

            if(lastUpdate) {
                sendRequest(apiUrl);
            }
        }
    }

    private void sendRequest(String apiUrl){

        try {
            // No body, no token, and this object as the callback, so the answer lands in
            // responseReceived.
            GetRequest getRequest = new GetRequest(context, null, this);
            getRequest.sendRequest(apiUrl, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // True when no date is stored or the stored day differs from today; stores today's date in that case
    private boolean lastUpdateDateExpired(){

        SharedPreferencesTools sharedPrefs = new SharedPreferencesTools(context);
        String lastDate = sharedPrefs.getSharedPrefs("datePromoDay");

        boolean expired = true;

        if(lastDate == null) {

            Calendar calendar   = GregorianCalendar.getInstance();
            Date date           = new Date();
            calendar.setTime(date);

            String formattedDate = dateFormat.format(calendar.getTime());
            new SharedPreferencesCreator(context).setDatePromoDay(formattedDate);

        } else {

            Date dateFormatted  = getFormattedDate(lastDate);
            Date date           = new Date();

            Calendar formattedCalendar  = GregorianCalendar.getInstance();
            Calendar dateCalendar       = GregorianCalendar.getInstance();

            formattedCalendar.setTime(dateFormatted);
            dateCalendar.setTime(date);

            // Only the day-of-year fields are compared, so the year of the stored value plays no
            // part. A value stored earlier today matches, returns false and is left unchanged. A
            // value stored yesterday differs, so the current time is stored and true is returned.
            if (dateCalendar.get(Calendar.DAY_OF_YEAR) != formattedCalendar.get(Calendar.DAY_OF_YEAR)) {
                new SharedPreferencesCreator(context)
                        .setDatePromoDay(dateFormat.format(dateCalendar.getTime()));
            } else {
                expired = false;
            }
        }

        return expired;
    }

    /**
     * Returns null when the stored text does not match the pattern; the ParseException is only
     * logged.
     */
    private Date getFormattedDate(String dateStr){
        Date convertedDate = null;

        try {
            convertedDate = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedDate;
    }
}
