/*
 * Stateless checks for form input: blank fields, email and phone shape, and calendar dates in
 * year-first or day-first order. Each check returns a boolean and shows nothing to the user.
 */
package zennovik.dominos.com.dominos.Tools;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EditTextValidationCollection {

    public EditTextValidationCollection() {

    }

    public boolean checkEditTextEmptiness(EditText editText) {
        boolean isEmpty = false;
        String editTextValue = editText.getText().toString().trim();
        if(TextUtils.isEmpty(editTextValue)) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Returns true when at least one field is blank after trimming; an empty list returns false.
     */
    public boolean checkFormEmptiness(ArrayList<EditText> form) {
        boolean isEmpty = false;

        for(EditText editText:form) {
            String editTextValue = editText.getText().toString().trim();
            if(TextUtils.isEmpty(editTextValue)) {
                isEmpty = true;
            }
        }

        return isEmpty;
    }

    /**
     * The value is not trimmed, so a password made only of spaces counts as filled.
     */
    public boolean checkPasswordEmptiness(EditText passwordField){
        boolean isEmpty = false;
        if(TextUtils.isEmpty(passwordField.getText())) {
            isEmpty = true;
        }
        return isEmpty;
    }

    public boolean isValidEmail(EditText editText) {
        CharSequence targetSequence = getEditTextValue(editText);
        return targetSequence == null ? false : Patterns.EMAIL_ADDRESS.matcher(targetSequence).matches();
    }

    private String getEditTextValue(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Only the trimmed length is tested: exactly 8 characters passes, while 7 or 9 fail.
     */
    public boolean isValidPhone(EditText phoneField) {
        boolean isValid = false;
        String phoneNumber = phoneField.getText().toString().trim();
        if(phoneNumber.length()==8) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Parses strictly, then formats the result back and compares it with the input, so both
     * impossible dates and loose spellings fail. "2020-02-30" is rejected by the non-lenient
     * parse. "2020-2-05" parses but formats to "2020-02-05", which differs from the input.
     * Unparseable text leaves isValid false.
     */
    public boolean isValidDate(String date) {
        boolean isValid = false;
        String DATE_FORMAT = "yyyy-MM-dd";
        try {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            df.setLenient(false);
            isValid = df.format(df.parse(date)).equals(date);
        }
        catch (ParseException e) {
        }
        return isValid;
    }

    /**
     * Same round-trip check as isValidDate with the day first, so "05-02-2020" passes and
     * "5-02-2020" fails.
     */
    public boolean isValidSpanishDate(String date) {
        boolean isValid = false;
        String DATE_FORMAT = "dd-MM-yyyy";
        try {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            df.setLenient(false);
            isValid = df.format(df.parse(date)).equals(date);
        }
        catch (ParseException e) {
        }
        return isValid;
    }
}
