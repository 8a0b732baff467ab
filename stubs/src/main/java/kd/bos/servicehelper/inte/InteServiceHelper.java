// Stand-in for the host platform's user settings service: every user's date format is yyyy-MM-dd.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static UserFormat getUserFormat(long userId) {
        return new UserFormat();
    }

    public static class UserFormat {

        public DateFormat getDateFormat() {
            return new DateFormat();
        }
    }

    public static class DateFormat {

        public String getDateFormat() {
            return "yyyy-MM-dd";
        }
    }
}
