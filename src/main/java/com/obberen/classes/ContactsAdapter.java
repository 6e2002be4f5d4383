/*
 * Feeds a RecyclerView from one flat list that mixes Contact objects with strings: a non-empty
 * string is a section header and an empty string is an empty row. getItemViewType turns each item
 * into a RowType value, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills contact rows according to the contact type. Taps on a row's action icon reach the single
 * listener given to setImgActionClickListener, with the Contact stored as the view's tag.
 * fullRebuild swaps in a new list from AccountManager and redraws all rows.
 */
package com.obberen.classes;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obberen.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = "ContactsAdapter";

    /**
     * Read at bind time, so it has to be assigned before declined outgoing requests are shown.
     */
    public static String string_declined;

    /**
     * Mixed list of Contact and String items, where the index is the row position.
     */
    private List<Object> items;

    private View.OnClickListener imgActionClickListener;

    public ContactsAdapter(List<Object> items) {
        this.items = items;
    }

    public void fullRebuild() {
        AccountManager accountManager = AccountManager.getInitializedInstance();
        items = accountManager.getSectionedContacts();
        // The whole-set notification redraws every row, since the list is replaced rather than
        // edited.
        notifyDataSetChanged();
    }

    public void setImgActionClickListener(View.OnClickListener listener) {
        this.imgActionClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        if (o instanceof Contact) {
            return RowType.ROW_TYPE_CONTACT.getValue();
        } else if (o instanceof String) {
            String s = (String) o;
            if(s.isEmpty()) {
                return RowType.ROW_TYPE_EMPTY.getValue();
            }
            return RowType.ROW_TYPE_HEADER.getValue();
        }
        // Any other item type gives -1. onCreateViewHolder then falls back to the contact layout,
        // and onBindViewHolder leaves that row unbound.
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());

        RecyclerView.ViewHolder vH;

        if (viewType == RowType.ROW_TYPE_HEADER.getValue()) {
            View v = li.inflate(R.layout.row_header, viewGroup, false);
            vH = new ViewHolderHeader(v);
        } else if(viewType == RowType.ROW_TYPE_EMPTY.getValue()) {
            View v = li.inflate(R.layout.row_empty, viewGroup, false);
            vH = new ViewHolderEmpty(v);
        } else {
            View v = li.inflate(R.layout.row_contact, viewGroup, false);
            vH = new ViewHolderContact(v);
        }

        return vH;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        int viewType = holder.getItemViewType();
        if(viewType == RowType.ROW_TYPE_HEADER.getValue()) {
            final ViewHolderHeader vh_header = (ViewHolderHeader) holder;

            Object currentItemObject = items.get(position);
            String itemName = (String) currentItemObject;
            vh_header.txtHeader.setText(itemName);
        } else if (viewType == RowType.ROW_TYPE_CONTACT.getValue()) {
            ViewHolderContact vh_contact = (ViewHolderContact) holder;
            Object currentItemObject = items.get(position);
            final Contact contact = (Contact) currentItemObject;

            int type = contact.getType();

            // Holders are recycled, so enabled state, gravity and status visibility are reset
            // here. Otherwise a row once bound to a declined request would keep its status text.
            vh_contact.txtName.setEnabled(true);
            vh_contact.txtName.setGravity(Gravity.CENTER_VERTICAL);
            vh_contact.txtStatus.setVisibility(View.GONE);

            if (type == Contact.C_CONTACT_TYPE_CONTACT) {
                vh_contact.imgIcon.setImageBitmap(contact.getIconBitmap());
                vh_contact.txtName.setText(contact.getName());

                vh_contact.imgIcon.setBorderWidth(0.0f); // remove border width.
                vh_contact.imgAction.setImageResource(R.drawable.menu);

                boolean isSharingEnabled = contact.getSharingEnabled();
                // Disabled text marks a contact whose sharing is off.
                vh_contact.txtName.setEnabled(isSharingEnabled);
            } else if (type == Contact.C_CONTACT_TYPE_AWAITING_ME) {
                vh_contact.imgIcon.setImageResource(R.drawable.no_user_icon);
                vh_contact.txtName.setText(contact.getName());

                vh_contact.imgAction.setImageResource(R.drawable.menu);
            } else if (type == Contact.C_CONTACT_TYPE_MY_AWAITING) {
                // Declined outgoing requests show the status line and push the email to the bottom
                // to make room for it.
                if(contact.getDeclined()) {
                    vh_contact.txtStatus.setVisibility(View.VISIBLE);
                    vh_contact.txtStatus.setText(string_declined);
                    vh_contact.txtName.setGravity(Gravity.BOTTOM);
                }

                vh_contact.imgIcon.setImageResource(R.drawable.no_user_icon);
                // Outgoing requests have an empty name, so the email is shown instead.
                vh_contact.txtName.setText(contact.getEmail());

                vh_contact.imgAction.setImageResource(R.drawable.delete);
            }

            // A new listener per bind captures this row's contact, so a recycled holder reports
            // the contact it currently shows.
            vh_contact.imgAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImgActionClick(view, contact);
                }
            });
        }
    }

    private void onImgActionClick(View view, Contact contact) {
        Log.i(TAG, "onImgActionClick: " + contact.getEmail());
        // The contact travels in the view's tag because the listener only receives the view.
        // setImgActionClickListener must have been called before the first tap.
        view.setTag(contact);
        imgActionClickListener.onClick(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView txtHeader;
        public ViewHolderHeader(View itemView) {
            super(itemView);
            txtHeader = itemView.findViewById(R.id.txtHeader);
        }
    }

    private static class ViewHolderEmpty extends RecyclerView.ViewHolder {
        public ViewHolderEmpty(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderContact extends RecyclerView.ViewHolder {
        LinearLayout containerRow;
        RoundedImageView imgIcon;
        TextView txtName;
        TextView txtStatus;
        ImageView imgAction;

        public ViewHolderContact(View itemView) {
            super(itemView);

            // Settings is read when the holder is created, so a change to the avatar shape affects
            // only holders created afterwards.
            final Settings settings = Settings.getInitializedInstance();

            containerRow = itemView.findViewById(R.id.containerRow);
            imgIcon = itemView.findViewById(R.id.imgIcon);

            txtName = itemView.findViewById(R.id.txtName);
            txtStatus = itemView.findViewById(R.id.txtStatus);

            imgAction = itemView.findViewById(R.id.imgAction);

            if(settings.runtime_preferences_contact_avatar_circle) {
                // A radius far beyond the icon size rounds it into a circle.
                imgIcon.setCornerRadius(1000.0f);
            }
        }
    }

    private enum RowType {
        /**
         * Values start at 1, which keeps them apart from the -1 returned for unknown items.
         */
        ROW_TYPE_CONTACT(1),
        ROW_TYPE_HEADER(2),
        ROW_TYPE_EMPTY(3);

        private int value;

        RowType(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }
    }
}
