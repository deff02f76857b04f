package ron.app.movilnet.model;

/** The stored user as the SMS screen holds it. */
public class SMSUser extends User {
    public SMSUser(String number, String password) {
        super(number, password);
    }
}
