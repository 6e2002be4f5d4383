/*
 * Shows phone contacts in a RecyclerView, one row per contact. Each row has a status bar coloured
 * by registration and one of three action indicators: a progress bar, a send icon or a done icon.
 * The owner marks a contact as in progress with disableAllRowsExceptCurrent, which greys and
 * disables every other row until it is called with null. Send taps reach the listener given to
 * setImgActionClickListener, which receives the tapped view tagged with its PhoneContact. Contact
 * state lives in the shared items list and is changed by setEmailAsRegistered and
 * PhoneContact.setDone.
 */
package com.obberen.classes;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberen.R;

import java.util.List;

public class PhoneContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = "PhoneContactsAdapter";

    private List<PhoneContact> items;
    /**
     * Resolved once at construction from the theme attribute color_palette_main_semi, and used as
     * the status bar colour of unregistered contacts.
     */
    private int defaultStatusColor;
    /**
     * Email of the contact in progress, compared case-insensitively; null means no contact is in
     * progress and all rows are enabled.
     */
    private String currentProcessedEmail;
    private View.OnClickListener imgActionClickListener;

    PhoneContactsAdapter(Context context, List<PhoneContact> items) {
        this.items = items;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.color_palette_main_semi, typedValue, true);
        defaultStatusColor = typedValue.data;
    }

    void disableAllRowsExceptCurrent(String currentProcessedEmail) {
        this.currentProcessedEmail = currentProcessedEmail;
        // Rebinds every row, because the enabled state of each row depends on this email.
        notifyItemRangeChanged(0, getItemCount());
    }

    void setImgActionClickListener(View.OnClickListener imgActionClickListener) {
        this.imgActionClickListener = imgActionClickListener;
    }

    void setEmailAsRegistered(String email) {
        // strip the first and last character
        email = 1 + 2 <= email.length()
                ? email.substring(1, email.length() - 1)
                : email;
        Log.i(TAG, "setEmailAsRegistered: " + email);

        for ( PhoneContact c : items ) {
            if ( c.getEmail().equalsIgnoreCase(email) ) {
                c.isRegistered = true;
                break;
            }
        }
    }


    public static class ViewHolderContact extends RecyclerView.ViewHolder {
        LinearLayout containerRow;
        View status_bar;
        TextView txtName;
        TextView txtEmail;
        ProgressBar progressBar;
        View imgDone;
        View imgSend;

        public ViewHolderContact(View view) {
            super(view);
            containerRow = view.findViewById(R.id.containerRow);
            status_bar = view.findViewById(R.id.status_bar);
            txtName = view.findViewById(R.id.txtName);
            txtEmail = view.findViewById(R.id.txtEmail);
            progressBar = view.findViewById(R.id.progressBar);
            imgDone = view.findViewById(R.id.imgDone);
            imgSend = view.findViewById(R.id.imgSend);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so onCreateViewHolder always builds a ViewHolderContact and
        // the cast in onBindViewHolder holds.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_phone_contact, parent, false);

        return new PhoneContactsAdapter.ViewHolderContact(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        final PhoneContactsAdapter.ViewHolderContact viewHolder = (PhoneContactsAdapter.ViewHolderContact)v;
        final PhoneContact contact = items.get(position);

        viewHolder.txtName.setText(contact.getName());
        viewHolder.txtEmail.setText(contact.getEmail());

        // Rows are recycled, so all three indicators are hidden first and at most one is turned
        // back on below.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.imgDone.setVisibility(View.GONE);
        viewHolder.imgSend.setVisibility(View.GONE);

        if (contact.isRegistered)
            viewHolder.status_bar.setBackgroundColor(Color.parseColor("#00cc00"));
        else
            viewHolder.status_bar.setBackgroundColor(defaultStatusColor);

            boolean isCurrentItemCurrentlyProcessed = currentProcessedEmail != null &&
                contact.getEmail().equalsIgnoreCase(currentProcessedEmail);

        // The indicator follows a fixed priority: the contact in progress shows progress,
        // otherwise a contact still needing an invite shows the send icon, otherwise the done
        // icon.
        if (isCurrentItemCurrentlyProcessed) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else if (contact.isNeedInvite) {
            viewHolder.imgSend.setVisibility(View.VISIBLE);
            viewHolder.imgSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgActionClick(view, contact);
                }
            });
        } else {
            viewHolder.imgDone.setVisibility(View.VISIBLE);
        }

        // While a contact is being processed, every other row is disabled and greyed; otherwise
        // the row is enabled again.
        if (currentProcessedEmail != null && !contact.getEmail().equalsIgnoreCase(currentProcessedEmail)) {
            viewHolder.imgSend.setEnabled(false);
            viewHolder.containerRow.setEnabled(false);
            viewHolder.containerRow.setBackgroundColor(Color.parseColor("#eeeeee"));
        } else {
            viewHolder.imgSend.setEnabled(true);
            viewHolder.containerRow.setEnabled(true);
            viewHolder.containerRow.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Tags the view with its contact so the one shared listener can tell which row was tapped; the
     * listener must be set before any send icon is tapped.
     */
    private void onImgActionClick(View view, PhoneContact contact) {
        Log.i(TAG, "onImgActionClick: " + contact.getEmail());
        view.setTag(contact);
        imgActionClickListener.onClick(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("WeakerAccess")
    public static class PhoneContact
    {

        String name;
        String email;
        boolean isRegistered = false;
        /**
         * Starts true, so a new contact shows the send icon until setDone clears the flag and the
         * row shows the done icon.
         */
        boolean isNeedInvite = true;

        public PhoneContact(String name, String email)
        {
            this.name = name;
            this.email = email;
        }

        String getName() { return name; }
        String getEmail() { return email; }
        void setDone() {
            isNeedInvite = false;
        }
    }

}
