/*
 * Caches the views of a contact row. The photo view is never assigned by either constructor, and
 * phone stays null under the one-argument constructor.
 */
package com.allarel.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class HLContactHolder {
    TextView name;
    TextView phone;
    ImageView photo;

    public HLContactHolder(TextView tvName) {
        this.name = tvName;
    }

    public HLContactHolder(TextView tvName, TextView tvPhone) {
        this.name = tvName;
        this.phone = tvPhone;
    }
}
