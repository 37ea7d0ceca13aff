/*
 * Holds one named pair of message templates, one used to start an alert and one to end it, each
 * given by a template name, a sender and a body, plus an id. Each field is set once through the
 * constructor, since every setter is private, and is read only through the getters, so an instance
 * does not change after it is built. It is Serializable so it can be put in an Intent or Bundle;
 * all of its fields are Strings, which are serializable as well.
 */
package selrero.com.alertpanel.models;

import java.io.Serializable;

public class AlertTemplatePair implements Serializable {

    private String id, name;
    private String activationTempName, activationTempSender, activationTempBody;
    private String deactivationTempName, deactivationTempSender, deactivationTempBody;

    /**
     * Arguments come in activation-then-deactivation order, each as name, sender, body; the values
     * are stored as given, nulls included, with no checks.
     */
    public AlertTemplatePair(String id, String name, String activationTempName,
                             String activationTempSender, String activationTempBody, String deactivationTempName,
                             String deactivationTempSender, String deactivationTempBody) {

        setId(id);
        setName(name);

        setActivationTempName(activationTempName);
        setActivationTempSender(activationTempSender);
        setActivationTempBody(activationTempBody);

        setDeactivationTempName(deactivationTempName);
        setDeactivationTempBody(deactivationTempBody);
        setDeactivationTempSender(deactivationTempSender);
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getActivationTempName() {
        return activationTempName;
    }

    private void setActivationTempName(String activationTempName) {
        this.activationTempName = activationTempName;
    }

    public String getActivationTempSender() {
        return activationTempSender;
    }

    private void setActivationTempSender(String activationTempSender) {
        this.activationTempSender = activationTempSender;
    }

    public String getActivationTempBody() {
        return activationTempBody;
    }

    private void setActivationTempBody(String activationTempBody) {
        this.activationTempBody = activationTempBody;
    }

    public String getDeactivationTempName() {
        return deactivationTempName;
    }

    private void setDeactivationTempName(String deactivationTempName) {
        this.deactivationTempName = deactivationTempName;
    }

    public String getDeactivationTempSender() {
        return deactivationTempSender;
    }

    private void setDeactivationTempSender(String deactivationTempSender) {
        this.deactivationTempSender = deactivationTempSender;
    }

    public String getDeactivationTempBody() {
        return deactivationTempBody;
    }

    private void setDeactivationTempBody(String deactivationTempBody) {
        this.deactivationTempBody = deactivationTempBody;
    }
}
