/*
 * Holds four status strings that Gson reads and writes under the keys CONTACT, CONTACTLESS, LED
 * and MAGSTRIPE through SerializedName. Each field is also marked ReportedField and has only a
 * plain getter and setter. A field that is never set stays null, and Gson leaves it out of its
 * output by default.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.tms;

import com.google.gson.annotations.SerializedName;

import annotation.ReportedField;

public class DiagnosticInfo
{
    @SerializedName("CONTACT")
    @ReportedField
    private String contact;

    @SerializedName("CONTACTLESS")
    @ReportedField
    private String contactless;

    @SerializedName("LED")
    @ReportedField
    private String led;

    @SerializedName("MAGSTRIPE")
    @ReportedField
    private String magstripe;

    public String getContact () { return contact; }

    public String getContactless () { return contactless; }

    public String getLed () { return led; }

    public String getMagstripe () { return magstripe; }

    public void setContact (String contact) { this.contact = contact; }

    public void setContactless (String contactless) { this.contactless = contactless; }

    public void setLed (String led) { this.led = led; }

    public void setMagstripe (String magstripe) { this.magstripe = magstripe; }
}
