package com.fenneria.gold2star.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Spinner whose tap opens a multi-choice dialog of the item names; it then shows the names checked.
 * An item's value is its checked state.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private ArrayList<Item> items = new ArrayList<>();

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSelection();
    }

    public void setItems(ArrayList<Item> items) {
        this.items = new ArrayList<>(items);
        showSelection();
    }

    public ArrayList<Item> getSelectedItems() {
        ArrayList<Item> selected = new ArrayList<>();
        for (Item item : items) {
            if (item.isValue())
                selected.add(item);
        }
        return selected;
    }

    @Override
    public boolean performClick() {
        String[] names = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
            checked[i] = items.get(i).isValue();
        }
        new AlertDialog.Builder(getContext()).setMultiChoiceItems(names, checked, this)
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        items.get(which).setValue(isChecked);
        showSelection();
    }

    private void showSelection() {
        ArrayList<String> names = new ArrayList<>();
        for (Item item : getSelectedItems())
            names.add(item.getName());
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{String.join(", ", names)}));
    }
}
