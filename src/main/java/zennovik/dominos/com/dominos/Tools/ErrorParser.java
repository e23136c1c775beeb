/*
 * Turns a JSON error response of the form {"errors":[{"message":...,"code":...}]} into user
 * feedback. The feedback is either a toast or a non-cancelable alert whose Ok button sends the
 * user back to the login screen. getErrorMessage builds the text for both display paths, while
 * getSingleErrorCode reads a numeric code instead. The single-argument constructor sets no
 * Activity or toast, so objects built that way suit only getSingleErrorCode.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorParser {

    Activity context;
    String errorsResponse;
    ToastErrors toast;
    AlertDialog.Builder builder;

    public ErrorParser(Activity context, String errorsResponse) {
        this.context = context;
        this.errorsResponse = errorsResponse;
        toast = new ToastErrors(context);
    }

    public ErrorParser(String errorsResponse) {
        this.errorsResponse = errorsResponse;
    }

    /**
     * Joins every message with no separator, so errors "A" and "B" show as "AB". A body that is
     * not JSON or lacks "errors" yields the generic retry text instead.
     */
    private String getErrorMessage() {
        String errors = "";

        try {
            JSONObject errorsObject = new JSONObject(errorsResponse);
            JSONArray errorsArray = errorsObject.getJSONArray("errors");
            if(errorsArray!=null){
                for (int i=0;i<errorsArray.length();i++)
                {
                    JSONObject error = errorsArray.getJSONObject(i);
                    errors = errors + error.getString("message");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            errors = "Algo sali\u00f3 mal, int\u00e9ntalo de nuevo.";
        }
        return errors;
    }

    public void showErrorWhitToast() {
        String errors = getErrorMessage();
        toast.createToast(errors);
    }

    public void showErrorWhitAlertDialog() {
        String errors = getErrorMessage();
        builder = new AlertDialog.Builder(context);
        builder.setMessage(errors)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, Login.class);
                        // Clearing the task removes every screen behind Login, so Back cannot
                        // return to a screen from the ended session.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        context.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the code only when exactly one error is listed. For example, [{"code":401}] gives
     * 401, while two entries or unparseable input give 0.
     */
    public int getSingleErrorCode() {
        int errorCode = 0;

        try {
            JSONObject errorsObjects = new JSONObject(errorsResponse);
            JSONArray errors = errorsObjects.getJSONArray("errors");
            if(errors.length() == 1) {
                errorCode = errors.getJSONObject(0).getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorCode;
    }
}
