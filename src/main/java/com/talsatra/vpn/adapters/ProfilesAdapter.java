/*
 * Lists VPN profiles as rows, each with an on/off switch, a title, an edit button and a delete
 * button. Controls are greyed out according to the connection state read from VPNManager. The
 * three listeners come from the constructor, and each control is tagged with its row position so a
 * shared listener can tell which profile was hit. While a connection is up or being made, edit and
 * delete are disabled and only the selected profile's switch stays checked and enabled.
 */
package com.talsatra.vpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.manager.VPNManager;
import com.talsatra.vpn.models.entities.VPNProfile;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.ArrayList;

public class ProfilesAdapter extends ArrayAdapter<VPNProfile> {
    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<VPNProfile> profiles;
    private ProfilesListViewHolder holder;

    private View.OnClickListener editBtnOnClick;
    private View.OnClickListener deleteBtnOnClick;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Matched to rows by profileName, not by identity. If it is null while a connection is active,
     * every switch is unchecked and disabled.
     */
    private VPNProfile selectedProfile;

    public ProfilesAdapter(Context context, ArrayList<VPNProfile> profiles, View.OnClickListener editBtnOnClick, View.OnClickListener deleteBtnOnClick, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, VPNProfile selectedProfile) {
        super(context, 0, profiles);
        this.editBtnOnClick = editBtnOnClick;
        this.deleteBtnOnClick = deleteBtnOnClick;
        this.onCheckedChangeListener = onCheckedChangeListener;
        this.selectedProfile = selectedProfile;
        this.context = context;
        this.profiles = profiles;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the value; rows show the new selection the next time they are bound.
     */
    public void setSelectedProfile(VPNProfile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    @Override
    public int getCount() {
        return this.profiles.size();
    }

    @Override
    public VPNProfile getItem(int i) {
        return this.profiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.profiles.get(i).hashCode();
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {

        if (listItemView == null) {
            listItemView = inflater.inflate(R.layout.profiles_listview_item, null);

            holder = new ProfilesListViewHolder();
            holder.aSwitch = listItemView.findViewById(R.id.profile_switch);
            holder.txtTitle = listItemView.findViewById(R.id.txt_profile_title);
            holder.btnEdit = listItemView.findViewById(R.id.btn_profile_edit);
            holder.btnDelete = listItemView.findViewById(R.id.btn_profile_delete);
            listItemView.setTag(holder);
        } else {
            holder = (ProfilesListViewHolder) listItemView.getTag();
        }
        VPNProfile profile = this.profiles.get(position);

        holder.txtTitle.setText(profile.profileName);

        // Listeners and position tags are set on every bind because a recycled row may previously
        // have shown a different position.
        holder.btnEdit.setOnClickListener(this.editBtnOnClick);
        holder.btnEdit.setTag(position);

        holder.btnDelete.setOnClickListener(this.deleteBtnOnClick);
        holder.btnDelete.setTag(position);

        holder.aSwitch.setTag(position);

        // Connection state is read again on each bind, so rows reflect a state change only when
        // they are redrawn.
        boolean isConnected = VPNManager.getInstance(context).isConnected();
        ConnectionStatus lastStatus = VPNManager.getInstance(context).lastStatus;

        // Everything is reset to enabled and fully opaque first, so a recycled row that was greyed
        // out does not keep that look.
        holder.btnEdit.setEnabled(true);
        holder.btnEdit.setAlpha(1f);

        holder.btnDelete.setEnabled(true);
        holder.btnDelete.setAlpha(1f);

        holder.aSwitch.setEnabled(true);
        holder.aSwitch.setAlpha(1f);
        // The listener is detached before the setChecked calls below so they do not fire the
        // caller's callback; it is reattached once the state is set.
        holder.aSwitch.setOnCheckedChangeListener(null);

        // A connection counts as active if isConnected is true or lastStatus is one of the two
        // connecting levels or LEVEL_CONNECTED.
        if ( isConnected || lastStatus == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || lastStatus == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || lastStatus == ConnectionStatus.LEVEL_CONNECTED ) {
            holder.btnEdit.setEnabled(false);
            holder.btnEdit.setAlpha(0.5f);

            holder.btnDelete.setEnabled(false);
            holder.btnDelete.setAlpha(0.5f);
        }
        // This is the exact negation of the test above: with no active connection, every switch is
        // unchecked and usable.
        if ( !isConnected && lastStatus != ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET && lastStatus != ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED && lastStatus != ConnectionStatus.LEVEL_CONNECTED ) {
            holder.aSwitch.setChecked(false);
            holder.aSwitch.setEnabled(true);
            holder.aSwitch.setAlpha(1f);
        } else {
            // For example, while connecting with profile "A" selected, row "A" gets a checked,
            // enabled switch. Row "B" is unchecked, disabled and drawn at half opacity.
            if ( this.selectedProfile != null && this.selectedProfile.profileName.equals(profile.profileName) ) {
                holder.aSwitch.setChecked(true);
                holder.aSwitch.setEnabled(true);
                holder.aSwitch.setAlpha(1f);
            } else {
                holder.aSwitch.setChecked(false);
                holder.aSwitch.setEnabled(false);
                holder.aSwitch.setAlpha(0.5f);
            }
        }
        holder.aSwitch.setOnCheckedChangeListener(this.onCheckedChangeListener);

        return listItemView;
    }

    private static class ProfilesListViewHolder {
        Switch aSwitch;
        TextView txtTitle;
        ImageButton btnEdit;
        ImageButton btnDelete;
    }
}
