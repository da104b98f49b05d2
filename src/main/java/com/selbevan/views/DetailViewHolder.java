/*
 * Holds one name/value row of a RecyclerView list: it finds its two text views once, when created,
 * and fills them from a NameValuePair on each bind.
 */
package com.selbevan.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selbevan.data.NameValuePair;
import com.selbevan.prod.R;
import com.tenpearls.android.components.TextView;

public class DetailViewHolder extends RecyclerView.ViewHolder {

    TextView nameText, valueText;

    public DetailViewHolder(View view) {
        super(view);

        bindViews();
    }

    private void bindViews() {
        nameText = (TextView) itemView.findViewById(R.id.txtName);
        valueText = (TextView) itemView.findViewById(R.id.txtValue);
    }

    public void bind(NameValuePair obj) {
        nameText.setText(obj.getName());
        valueText.setText(obj.getValue());
    }
}
