/*
 * Shows a grid of element tiles for picking an atom, plus a row of action buttons, and reports the
 * choice to the host activity through OnAtomListener. newInstance stores the elements array and a
 * change flag in the arguments. The adapter reads the array back on each call, and the flag picks
 * the title, the second button and the value passed to onAtom. Every action hides the dialog
 * through PromptDialogFragment.hide rather than dismissing it, so it can be shown again.
 */
package com.tortavo.molconstr.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.tortavo.molconstr.R;
import com.tortavo.molconstr.model.Element;

import java.util.List;

public class AtomFragment extends PromptDialogFragment {

    private static final int NUM_COLUMNS = 5;

    private static final String ELEMENTS = "ELEMENTS";
    private static final String CHANGE = "CHANGE";

    private OnAtomListener listener;

    /**
     * The host activity must implement OnAtomListener, or attaching throws, so the listener is set
     * before any view callback can use it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnAtomListener) {
            listener = (OnAtomListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnAtomListener");
        }
    }

    /**
     * Feeds the grid from the ELEMENTS argument; item objects and ids are not used, because the
     * click handler works from the position alone.
     */
    private class ImageAdapter extends BaseAdapter {

        private final int entrySize;

        ImageAdapter(int size) {
            entrySize = size;
        }

        /**
         * Returns zero when the arguments or the array are missing, which leaves the grid empty.
         */
        public int getCount() {
            int count = 0;
            if (getArguments() != null) {
                Element[] elements = (Element[]) getArguments().getSerializable(ELEMENTS);
                if (elements != null) {
                    count = elements.length;
                }
            }
            return count;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings({"SuspiciousNameCombination", "ConstantConditions"})
        public View getView(int position, View convertView, ViewGroup parent) {
            ElementView elementView;

            // Recycled views already carry their size, so only new tiles need setSize.
            if (convertView == null) { // if it's not recycled, initialize some attributes
                elementView = new ElementView(parent.getContext());
                elementView.setSize(entrySize);
            } else {
                elementView = (ElementView) convertView;
            }

            if (getArguments() != null) {
                Element[] elements = (Element[]) getArguments().getSerializable(ELEMENTS);
                if (elements != null) {
                    // position is always below getCount, which is this same array's length.
                    elementView.setElement(elements[position]);
                }
            }

            return elementView;
        }
    }

    public interface OnAtomListener {
        void onAtom(int id, boolean change);
        void onAtomDelete();
        void onMolecule();
    }

    /**
     * The list is copied into an array so it can be stored as a Serializable argument. change true
     * selects the change-atom title and a delete button; false selects the choose-element title
     * and a molecule button.
     */
    public static AtomFragment newInstance(List<Element> elements, boolean change) {
        AtomFragment atomFragment = new AtomFragment();
        atomFragment.setStyle(STYLE_NORMAL, R.style.Dialog);
        Bundle args = new Bundle();
        args.putSerializable(ELEMENTS, elements.toArray(new Element[0]));
        args.putBoolean(CHANGE, change);
        atomFragment.setArguments(args);
        return atomFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null) {
            return null;
        }

        requireDialog().setTitle(getArguments().getBoolean(CHANGE) ? R.string.change_atom : R.string.choose_element);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Each tile is a seventh of the shorter screen side, so five columns fit in either
        // orientation. For example, a 1080 x 1920 display gives 154 px tiles and a 770 px grid.
        int entrySize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 7;

        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        GridView elementsView = new GridView(getContext());
        elementsView.setAdapter(new ImageAdapter(entrySize));
        elementsView.setColumnWidth(entrySize);
        elementsView.setNumColumns(NUM_COLUMNS);
        // The grid is exactly five tiles wide and stretching is off, so columns stay at the tile
        // width.
        elementsView.setLayoutParams(new LinearLayout.LayoutParams(entrySize * NUM_COLUMNS, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        elementsView.setStretchMode(GridView.NO_STRETCH);
        elementsView.setOnItemClickListener((parent, view, position, id) -> {
            if (getArguments() != null) {
                // The grid position is passed as the id, so it indexes the same list that
                // newInstance received.
                listener.onAtom(position, getArguments().getBoolean(CHANGE));
            }
            hide();
        });

        LinearLayout buttonLayoutView = new LinearLayout(getContext());
        buttonLayoutView.setLayoutParams(buttonLayout);
        buttonLayoutView.setGravity(Gravity.CENTER_HORIZONTAL);

        // This button's role follows the change flag: delete when changing an atom, molecule
        // otherwise.
        if (getArguments() != null)  {
            Button button = new Button(getContext());
            button.setLayoutParams(buttonLayout);

            if (getArguments().getBoolean(CHANGE)) {
                button.setText(R.string.delete);
                button.setOnClickListener((v) -> {
                    listener.onAtomDelete();
                    hide();
                });
            } else {
                button.setText(R.string.molecule);
                button.setOnClickListener((v) -> {
                    listener.onMolecule();
                    hide();
                });
            }

            buttonLayoutView.addView(button);
        }

        {
            // The close button only hides the dialog and sends nothing to the listener.
            Button button = new Button(getContext());
            button.setText(R.string.close);
            button.setLayoutParams(buttonLayout);
            button.setOnClickListener((v) -> hide());

            buttonLayoutView.addView(button);
        }

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(buttonLayout);
        linearLayout.addView(elementsView);
        linearLayout.addView(buttonLayoutView);
        return linearLayout;
    }

}
