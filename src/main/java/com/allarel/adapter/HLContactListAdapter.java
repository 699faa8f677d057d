/*
 * Lists contacts by name only. Tapping a row opens the system insert-contact screen, pre-filled
 * with that contact's name, phone numbers and email addresses. Rows are inflated once with a fixed
 * contacts icon and then recycled through an HLContactHolder that holds only the name view.
 * editContact builds the same data rows but uses the insert-or-edit action and adds no name.
 */
package com.allarel.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.contact.HLContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 */
public class HLContactListAdapter extends HLBaseAdapter {

    /**
     * Left null when the constructor gets a null context.
     */
    private LayoutInflater layoutInflater;

    public HLContactListAdapter(List list, Context context) {
        super(list, context);
        if (context != null) {
            layoutInflater = LayoutInflater.from(context);
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The base list must hold HLContact objects.
        final HLContact contact = (HLContact) getList().get(i);
        HLContactHolder contactHlolder;
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contact_file_list_item, null, false);
            ImageView icon = (ImageView) convertView.findViewById(R.id.file_icon);
            // Set only on inflate, because every row shows the same contacts icon.
            icon.setImageResource(R.drawable.ic_file_type_contacts);
            TextView contactsName =  (TextView) convertView.findViewById(R.id.file_name);
            contactHlolder = new HLContactHolder(contactsName);
            convertView.setTag(contactHlolder);
        } else {
            contactHlolder = (HLContactHolder) convertView.getTag();
        }
        contactHlolder.name.setText(contact.getName());
        // A new listener is set on each bind, so a recycled row opens the contact it shows now,
        // not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newContact(contact);
            }
        });

        return convertView;
    }

    /**
     * Builds one data row per phone and then one per email, in that order. For example, two phones
     * and one email give three rows. A null phones or emails array adds nothing.
     */
    private void newContact(final HLContact currentContact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION,
                ContactsContract.Contacts.CONTENT_URI);

        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                currentContact.getName());

        ArrayList<ContentValues> datas = new ArrayList<ContentValues>();
        ContentValues contentValues;
        if (currentContact.getPhones() != null) {
            for (int j = 0; j < currentContact.getPhones().length; ++j) {
                contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, currentContact.getPhones()[j]);
                datas.add(contentValues);
            }
        }

        if (currentContact.getEmails() != null) {
            for (int j = 0; j < currentContact.getEmails().length; ++j) {
                contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Email.DATA, currentContact.getEmails()[j]);
                datas.add(contentValues);
            }
        }

        // The data rows go in as a parcelable list under the Insert.DATA key, next to the NAME
        // extra.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, datas);
        context.startActivity(intent);
    }

    /**
     * Uses the same data rows as newContact but with ACTION_INSERT_OR_EDIT and no name extra. The
     * system then lets the user choose an existing contact or create a new one.
     */
    private void editContact(final HLContact currentContact) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

        ArrayList<ContentValues> datas = new ArrayList<ContentValues>();
        ContentValues contentValues;
        if (currentContact.getPhones() != null) {
            for (int j = 0; j < currentContact.getPhones().length; ++j) {
                contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, currentContact.getPhones()[j]);
                datas.add(contentValues);
            }
        }

        if (currentContact.getEmails() != null) {
            for (int j = 0; j < currentContact.getEmails().length; ++j) {
                contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Email.DATA, currentContact.getEmails()[j]);
                datas.add(contentValues);
            }
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, datas);
        context.startActivity(intent);
    }
}
