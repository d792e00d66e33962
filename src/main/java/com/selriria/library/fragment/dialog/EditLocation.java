/*
 * Lets the user edit the street address of the Location detail held by a DetailActivityCore,
 * either by typing it or by looking it up. onCreateDialog resolves the core, from the constructor
 * or the hosting DetailActivityCoreHolder, inflates the edit_address layout, fills the fields from
 * the current Address and wires three buttons. Both save buttons copy the fields back into the
 * Address and report its text to the activity through EditLocationDialogListener. The GPS button
 * then also asks the Location to look up the address and, on success, reports the resulting LatLng
 * and closes.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selriria.R;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.Address;
import com.google.android.gms.maps.model.LatLng;

public class EditLocation extends DialogFragment {

    ArrayAdapter<CharSequence> stateAdapter;
    /**
     * Source of the detail being edited; getDetail must return a Location, since every use casts
     * to it.
     */
    DetailActivityCore core;

    public EditLocation() {
    }

    public EditLocation(ArrayAdapter<CharSequence> stateAdapter,
                        DetailActivityCore core) {
        this.stateAdapter = stateAdapter;
        this.core = core;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (core == null)
            core = ((DetailActivityCoreHolder) getActivity()).getCore();
        Dialog editDialog = new Dialog(getActivity());
        editDialog.setTitle("Street Address");
        editDialog.setContentView(R.layout.edit_address);

        // Replaces any adapter passed to the constructor; it is used only to turn a state name
        // into a spinner position, so the spinner must list the states array in the same order.
        stateAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.states_array, android.R.layout.simple_spinner_item);
        setDialogFields(editDialog);
        setDialogButtonListeners(editDialog);

        return editDialog;
    }

    private void setDialogFields(Dialog editDialog) {
        if (editDialog == null)
            return;
        // When the Location has no address, the fields keep their layout defaults.
        Location location = (Location) core.getDetail();
        Address address = location.getAddress();
        if (address == null)
            return;

        ((EditText) editDialog.findViewById(R.id.number))
                .setText(address.getStreetNumber());
        ((EditText) editDialog.findViewById(R.id.street))
                .setText(address.getStreetName());
        ((EditText) editDialog.findViewById(R.id.city))
                .setText(address.getCity());
        ((Spinner) editDialog.findViewById(R.id.state))
                .setSelection(getStateIndex(address.getState()));
        ((EditText) editDialog.findViewById(R.id.zipCode))
                .setText(address.getZipCode());
    }

    /**
     * Linear search by exact, case-sensitive text match. For items [A, B, C], state B gives 1;
     * state D or null matches nothing and gives 0, so the spinner shows the first entry.
     */
    private int getStateIndex(String state) {
        for (int i = 0; i < stateAdapter.getCount(); i++) {
            if (stateAdapter.getItem(i).toString().equals(state)) {
                return i;
            }
        }
        return 0;
    }

    private void setDialogButtonListeners(final Dialog editDialog) {
        editDialog.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });

        // Saves the typed fields without any lookup, then closes.
        editDialog.findViewById(R.id.setAddress).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        updateAddressWithDialogFields(editDialog);
                        editDialog.dismiss();
                    }
                });

        editDialog.findViewById(R.id.setAddressGPS).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fields are saved first so the lookup uses what the user typed; they stay
                        // saved even when the lookup fails.
                        updateAddressWithDialogFields(editDialog);

                        Location l = (Location) core.getDetail();
                        boolean gotAddress = l.getLocationFromGoogle(getActivity());

                        // On failure the dialog stays open with a toast so the user can correct
                        // the address and retry.
                        if (gotAddress) {
                            editDialog.dismiss();

                            EditLocationDialogListener listener = (EditLocationDialogListener) getActivity();
                            listener.setLocation(l.getAddress().getLatLng());
                        } else {
                            Toast.makeText(getActivity(),
                                    "Google could not find address.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void updateAddressWithDialogFields(Dialog editDialog) {
        if (editDialog == null)
            return;

        Location location = (Location) core.getDetail();
        Address address = location.getAddress();
        // Each field's text, empty or not, replaces the matching address part; the state comes
        // from the spinner's current selection.
        address.setStreetNumber(((EditText) editDialog
                .findViewById(R.id.number)).getText().toString());
        address.setStreetName(((EditText) editDialog.findViewById(R.id.street))
                .getText().toString());
        address.setCity(((EditText) editDialog.findViewById(R.id.city))
                .getText().toString());
        address.setState(((Spinner) editDialog.findViewById(R.id.state))
                .getSelectedItem().toString());
        address.setZipCode(((EditText) editDialog.findViewById(R.id.zipCode))
                .getText().toString());

        // The hosting activity must implement EditLocationDialogListener or this cast throws.
        EditLocationDialogListener listener = (EditLocationDialogListener) getActivity();
        listener.setAddress(address.toString());
    }

    public interface EditLocationDialogListener {
        void setAddress(String address);

        void setLocation(LatLng latlng);
    }
}
