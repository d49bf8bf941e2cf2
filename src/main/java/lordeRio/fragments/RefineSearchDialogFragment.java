/*
 * Lets the user refine a search by intention and price range, then runs it on the host
 * SearchScreen. onCreateView fills the intention spinner, reads a SearchCriteria from the
 * "m_criteria" argument and pre-fills the fields from it. Spinner selections are written into that
 * object as they happen. The OK button copies the price texts into the object, hands it to the
 * host and calls search(1).
 */
package lordeRio.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Intention;
import lordeRio.models.KeyValue;
import lordeRio.models.SearchCriteria;
import lordeRio.screens.SearchScreen;

public class RefineSearchDialogFragment extends DialogFragment {
    private Spinner m_spIntention;
    private EditText m_etMinPrice;
    private EditText m_etMaxPrice;

    private Button m_btnCancel;
    private Button m_btnOk;

    private TextView m_dialogHeader;
    private View m_view;

    private SearchCriteria m_criteria;

    /**
     * Each selection writes the chosen key into m_criteria, so picking "ALL" stores an empty
     * intention. m_criteria must already be assigned by the time the spinner reports a selection.
     */
    protected AdapterView.OnItemSelectedListener m_intentionSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            KeyValue keyValue = (KeyValue) parent.getSelectedItem();
            m_criteria.setIntention(keyValue.getId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Refine Search");
        m_view = inflater.inflate(R.layout.activity_refine_search_dialog_fragment, null, false);

        m_spIntention = (Spinner) m_view.findViewById(R.id.rsdf_spIntention);
        m_etMinPrice = (EditText) m_view.findViewById(R.id.rsdf_etMinPrice);
        m_etMaxPrice = (EditText) m_view.findViewById(R.id.rsdf_etMaxPrice);

        m_btnCancel = (Button) m_view.findViewById(R.id.rsdf_btnCancel);
        m_btnOk = (Button) m_view.findViewById(R.id.rsdf_btnOk);


        m_spIntention.setOnItemSelectedListener(m_intentionSpinnerListener);
        m_btnCancel.setOnClickListener(m_btnCancelOnClickListener);
        m_btnOk.setOnClickListener(m_btnOkOnClickListener);

        List<KeyValue> intentionItemList = new ArrayList<KeyValue>();

        // The "ALL" entry has an empty key, which matches criteria with no intention. Every other
        // entry uses the intention text as both key and label.
        intentionItemList.add(new KeyValue("", "ALL"));

        for (int i = 0; i < Intention.INTENTIONS.length; i++) {
            intentionItemList.add(new KeyValue(Intention.INTENTIONS[i], Intention.INTENTIONS[i]));
        }

        ArrayAdapter<KeyValue> intentionSpinnerAdapter = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, intentionItemList);
        intentionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        m_spIntention.setAdapter(intentionSpinnerAdapter);

        // The price and intention getters must return non-null strings, since isEmpty is called on
        // each. Empty values leave the field blank and the spinner on "ALL".
        m_criteria = (SearchCriteria) getArguments().getSerializable("m_criteria");

        if (!m_criteria.getPriceMax().isEmpty()) {
            m_etMaxPrice.setText(m_criteria.getPriceMax());
        }

        if (!m_criteria.getPriceMin().isEmpty()) {
            m_etMinPrice.setText(m_criteria.getPriceMin());
        }

        if (!m_criteria.getIntention().isEmpty()) {
            // Restores the saved intention by matching spinner keys. A value not in the list
            // leaves "ALL" selected.
            selectSpinnerItemBySpinnerKeyValue(m_spIntention, m_criteria.getIntention());
        }

        return m_view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed on the dialog itself, before any content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private View.OnClickListener m_btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only dismisses. The price texts are dropped, but spinner changes have already been
            // written into m_criteria.
            dismiss();
        }
    };

    private View.OnClickListener m_btnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prices are stored as the raw field text with no parsing, so a blank field stores an
            // empty string.
            m_criteria.setPriceMax(m_etMaxPrice.getText().toString());
            m_criteria.setPriceMin(m_etMinPrice.getText().toString());

            ((SearchScreen) getActivity()).clearItems();
            ((SearchScreen) getActivity()).setSearchCriteria(m_criteria);
            ((SearchScreen) getActivity()).search(1);
            dismiss();
        }
    };

    /**
     * Scans adapter positions in order and selects the first item whose key equals s; with no
     * match, the selection is unchanged. The spinner's adapter must be an ArrayAdapter of
     * KeyValue.
     */
    public void selectSpinnerItemBySpinnerKeyValue(Spinner spnr, String s) {
        ArrayAdapter<KeyValue> adapter = (ArrayAdapter<KeyValue>) spnr.getAdapter();

        for (int position = 0; position < adapter.getCount(); position++) {
            KeyValue skv = adapter.getItem(position);

            if (skv.getId().equals(s)) {
                spnr.setSelection(position);
                break;
            }
        }
    }
}
