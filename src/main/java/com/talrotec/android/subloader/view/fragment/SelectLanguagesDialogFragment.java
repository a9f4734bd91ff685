/*
 * Lets the user tick any of the known languages and passes the ticked ISO codes to the host
 * activity. onCreateDialog builds one checkbox row per ISO in name order and pre-ticks the ones
 * already stored in UserPrefs. The OK button reads the boxes back and calls
 * SelectLanguagesListener.onLanguagesSelected. The dialog itself does not store the choice; it
 * only passes the list to the listener.
 */
package com.talrotec.android.subloader.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.data.LanguageMapping;
import com.talrotec.android.subloader.data.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectLanguagesDialogFragment extends DialogFragment {
    private SelectLanguagesListener listener;

    public interface SelectLanguagesListener {
        void onLanguagesSelected(List<String> langIsos);
    }

    public SelectLanguagesDialogFragment() {
    }

    public static void showDialog(FragmentManager fragmentManager) {
        SelectLanguagesDialogFragment dialog = new SelectLanguagesDialogFragment();
        dialog.show(fragmentManager, SelectLanguagesDialogFragment.class.getSimpleName());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement the listener. If it does not, attaching fails at once with a
            // ClassCastException naming the host class, instead of failing later when OK is
            // pressed.
            listener  = (SelectLanguagesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName()
                    + " must implement SelectLanguagesListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> allIsos = LanguageMapping.getInstance().getAllIsosSortedByName();
        // Arrays.asList wraps the stored array so that contains can be used for each row below;
        // each check is a linear scan.
        List<String> selectedLangIsos = Arrays.asList(UserPrefs.getInstance(getActivity()).getLangIsos());

        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (String iso : allIsos) {
            // Inflating against linearLayout without attaching lets the row's layout params
            // resolve for that parent; the row is then added explicitly at the end of the loop.
            View row = LayoutInflater.from(getActivity())
                    .inflate(R.layout.row_language, linearLayout, false);

            ImageView flag = ButterKnife.findById(row, R.id.lang_flag);
            flag.setImageResource(LanguageMapping.getInstance().getFlagIconResId(iso));

            TextView title = ButterKnife.findById(row, R.id.lang_title);
            title.setText(LanguageMapping.getInstance().isoToFull(iso));

            final CheckBox checkBox = ButterKnife.findById(row, R.id.lang_checkbox);
            checkBox.setChecked(selectedLangIsos.contains(iso));
            // The ISO is stored on the checkbox itself, so the OK handler can read it back from
            // the view without a separate index-to-ISO list.
            checkBox.setTag(iso);

            // Clicking anywhere on the row toggles its box, not just clicking the box itself.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });

            linearLayout.addView(row);
        }

        scrollView.addView(linearLayout);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_languages_title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Rows are read in the order they were added, so the result follows the
                        // name order of allIsos, not the order of ticking. For example, with rows
                        // a, b and c, ticking c and then a gives [a, c]. With nothing ticked, an
                        // empty list is passed.
                        List<String> selectedLangIsos = new ArrayList<>();

                        for (int j = 0; j < linearLayout.getChildCount(); j++) {
                            View v = linearLayout.getChildAt(j);
                            CheckBox checkBox = ButterKnife.findById(v, R.id.lang_checkbox);
                            if (checkBox.isChecked()) {
                                selectedLangIsos.add((String) checkBox.getTag());
                            }
                        }

                        listener.onLanguagesSelected(selectedLangIsos);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
