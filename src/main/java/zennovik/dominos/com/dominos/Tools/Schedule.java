/*
 * Decides whether the restaurant is open now by comparing the current time of day with the open
 * and close hours stored in shared preferences as "HH:mm" strings. The stored and current times
 * are all parsed through the same formatter. They therefore fall on the same reference date and
 * compare by hour and minute only.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Schedule {

    Activity context;
    private DateFormat simpleDateFormat;

    public Schedule(Activity context) {
        this.context = context;
        instantiating();
    }

    private void instantiating() {
        simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Defaults to open when any of the three times is missing or unparsable. Both bounds are
     * inclusive: with open "10:00" and close "22:00", 22:00 counts as open and 22:01 as closed.
     */
    public boolean isScheduleOpen() {
        boolean isOpen = true;

        Date openSchedule = getRestaurantSchedule("scheduleOpen");
        Date closeSchedule = getRestaurantSchedule("scheduleClose");
        Date currentHourOfDay = getCurrentHour();

        if(currentHourOfDay != null && openSchedule != null && closeSchedule != null) {
            if(currentHourOfDay.compareTo(openSchedule) < 0) {
                isOpen = false;
            }
            else {
                if(currentHourOfDay.compareTo(closeSchedule) > 0) {
                    isOpen = false;
                }
            }
        }
        return isOpen;
    }

    private Date getRestaurantSchedule(String scheduleNeeded) {
        Date hourDate;
        String hour = new SharedPreferencesTools(context).getSharedPrefs(scheduleNeeded);
        try {
            hourDate = hour != null ? simpleDateFormat.parse(hour) : null;
        } catch (ParseException e) {
            e.printStackTrace();
            hourDate = null;
        }
        return hourDate;
    }

    private Date getCurrentHour() {
        // Formatting and then reparsing drops the date part, so the result lines up with the
        // stored hours.
        Date date = new Date();
        String hour = simpleDateFormat.format(date);
        Date hourDate=null;
        try {
            hourDate = simpleDateFormat.parse(hour);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return hourDate;
    }
}
