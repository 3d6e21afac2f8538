/*
 * Inflates the selection layout and localizes its loading text for Portuguese or Spanish. As a
 * side effect, it refreshes devLocale on the shared Globals singleton from the device language.
 */
package com.branerex.onmywayupdate.onmyway;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class SelectionFragment extends Fragment {

    TextView mLoadingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.selection, container, false);

        Globals session = Globals.getInstance();
        session.devLocale = Locale.getDefault().getLanguage();

        mLoadingText = (TextView) rootView.findViewById(R.id.loadingText);

        // Only the exact codes pt and es match; any other language keeps the layout's own loading
        // text.
        if (session.devLocale.matches("pt")) {
            mLoadingText.setText("O OnMyWay te leva até lá");
        } else if (session.devLocale.matches("es")) {
            mLoadingText.setText("Listo para el mejor viaje");
        }

        return rootView;
    }
}
