package com.calberio.nassdk.contact;

import java.io.Serializable;

/**
 * One phone contact as it is backed up: id, display name, phone numbers and e-mails. The arrays
 * are null when the contact has none.
 */
public class HLContact implements Serializable {

    private static final long serialVersionUID = 4127651039811504373L;

    private String contactId;
    private String name;
    private String[] phones;
    private String[] emails;

    public HLContact() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPhones() {
        return phones;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public String[] getEmails() {
        return emails;
    }

    public void setEmails(String[] emails) {
        this.emails = emails;
    }
}
